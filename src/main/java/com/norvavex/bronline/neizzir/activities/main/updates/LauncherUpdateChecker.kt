/*
 * Decides whether a newer launcher build is available and downloads it, keeping the latest result
 * in a one-minute memory cache backed by SharedPreferences. fetchUpdateCheck reads the local
 * version and reuses a fresh cached check when it can. Otherwise it asks the router for
 * version.txt, and when the network yields nothing it falls back to the last stored result.
 * Successful network checks go to both memory and preferences, and the mirror that answered is
 * persisted on its own so that both checks and downloads update it.
 */
package com.norvavex.bronline.neizzir.activities.main.updates

import android.content.Context
import com.norvavex.bronline.neizzir.network.DownloadSpec
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.io.IOException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object LauncherUpdateChecker {
    private const val PREFS_NAME = "launcher_update_cache"
    private const val KEY_REMOTE_VERSION = "remote_version"
    private const val KEY_REMOTE_MANDATORY = "remote_mandatory"
    private const val KEY_PREFERRED_MIRROR_ID = "preferred_mirror_id"
    private const val APK_FILE_NAME = "update.apk"
    /**
     * Results up to 60 000 ms old are reused; the comparison uses <=, so a check stored exactly 60
     * 000 ms ago is still returned.
     */
    private const val CACHE_TTL_MS = 60_000L

    private val MIRRORS = listOf(
        UpdateMirror(
            id = "cdn",
            versionUrl = "https://cdn.update-host.example/version.txt",
            apkUrl = "https://cdn.update-host.example/update.apk",
        ),
        UpdateMirror(
            id = "cdnru",
            versionUrl = "https://cdnru.update-host.example/version.txt",
            apkUrl = "https://cdnru.update-host.example/update.apk",
        ),
    )

    /**
     * Both cache fields are volatile because peekLastKnownCheck reads them outside the mutex.
     */
    @Volatile private var cacheTimestampMs: Long = 0L
    @Volatile private var cachedCheck: LauncherUpdateCheck? = null
    /**
     * Serialises fetchUpdateCheck so concurrent callers never run duplicate network requests; a
     * caller that waits finds the freshly cached result.
     */
    private val checkMutex = Mutex()

    suspend fun fetchUpdateCheck(
        context: Context,
        forceRefresh: Boolean = false,
    ): LauncherUpdateCheck? = withContext(Dispatchers.IO) {
        checkMutex.withLock {
            // Without a readable local version nothing can be compared, so null is returned before
            // the cache or network is touched.
            val localVersion = readLocalLauncherVersion(context) ?: return@withLock null
            val cached = cachedCheck
            // A cached check counts only for the same local version, so after a launcher upgrade
            // an entry still within the TTL is ignored.
            if (
                !forceRefresh &&
                cached != null &&
                cached.localVersion == localVersion &&
                (System.currentTimeMillis() - cacheTimestampMs) <= CACHE_TTL_MS
            ) {
                return@withLock cached
            }
            // Any exception from the network path is treated like an empty result and leads to the
            // stored fallback.
            val networkCheck = runCatching { fetchFromNetwork(context, localVersion) }.getOrNull()
            if (networkCheck != null) {
                rememberCheck(context, networkCheck)
                networkCheck
            } else {
                // The stored fallback is cached with a new timestamp, so for the next minute calls
                // reuse it instead of retrying the network.
                readStoredCheck(context, localVersion).also { stored ->
                    if (stored != null) {
                        cachedCheck = stored
                        cacheTimestampMs = System.currentTimeMillis()
                    }
                }
            }
        }
    }

    /**
     * Возвращает последнюю известную [LauncherUpdateCheck] из кеша
     * (в памяти либо из SharedPreferences) без обращения к сети.
     */
    fun peekLastKnownCheck(context: Context): LauncherUpdateCheck? {
        val localVersion = readLocalLauncherVersion(context) ?: return null
        // Unlike fetchUpdateCheck, this applies no TTL, so an in-memory check for the current
        // local version is returned however old it is.
        cachedCheck?.takeIf { it.localVersion == localVersion }?.let { return it }
        return readStoredCheck(context, localVersion)
    }

    suspend fun downloadUpdate(
        context: Context,
        preferredMirror: UpdateMirror? = null,
        onProgress: suspend (Int, Long, Long) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        // getExternalFilesDir returns null when shared storage is unavailable, and that case is
        // reported as a failed Result rather than thrown.
        val downloadDir = context.getExternalFilesDir(null)
            ?: return@withContext Result.failure(IOException("Внешнее хранилище недоступно"))
        val target = File(downloadDir, APK_FILE_NAME)
        // [preferredMirror] не передаётся: зеркало выбирает маршрутизатор.
        val result = NetworkRuntime.router.download(
            EndpointGroup.KOLSON,
            "/update.apk",
            DownloadSpec(target),
        ) { progress ->
            onProgress(progress.percent, progress.downloadedBytes, progress.totalBytes)
        }
        when (result) {
            is NetworkResult.Success -> {
                // The mirror is persisted only when the serving endpoint id matches a MIRRORS
                // entry; a null or unknown endpoint leaves the stored preference unchanged.
                result.endpoint?.let { endpoint -> MIRRORS.find { it.id == endpoint.id } }
                    ?.let { persistPreferredMirror(context, it) }
                Result.success(target)
            }
            is NetworkResult.Failure -> Result.failure(result.cause ?: IOException("Не удалось скачать обновление"))
        }
    }

    private suspend fun fetchFromNetwork(
        context: Context,
        localVersion: LauncherVersion,
    ): LauncherUpdateCheck? {
        // The validator makes the router accept only a body of at most 65 536 bytes that parses,
        // and the body is parsed again below to get the value.
        val result = NetworkRuntime.router.getBytes(
            EndpointGroup.KOLSON,
            "/version.txt",
            maxBytes = 65_536L,
        ) { bytes ->
            // Ответ принимается, только если его удаётся разобрать.
            parseRemoteUpdateInfo(String(bytes, Charsets.UTF_8)) != null
        }
        if (result !is NetworkResult.Success) return null

        val remoteInfo = parseRemoteUpdateInfo(
            String(result.value, Charsets.UTF_8),
        ) ?: return null
        // If the endpoint is absent or unknown, the first mirror, "cdn", is recorded.
        val mirror = result.endpoint?.let { endpoint -> MIRRORS.find { it.id == endpoint.id } }
            ?: MIRRORS.first()
        persistPreferredMirror(context, mirror)
        return LauncherUpdateCheck(
            localVersion = localVersion,
            remoteInfo = remoteInfo,
            requiresUpdate = remoteInfo.version > localVersion,
            preferredMirror = mirror,
        )
    }

    private fun rememberCheck(context: Context, check: LauncherUpdateCheck) {
        // Memory is updated first; apply() writes preferences asynchronously, while this process
        // already sees the new cache.
        cachedCheck = check
        cacheTimestampMs = System.currentTimeMillis()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_REMOTE_VERSION, check.remoteInfo.version.raw)
            .putBoolean(KEY_REMOTE_MANDATORY, check.remoteInfo.mandatory)
            .putString(KEY_PREFERRED_MIRROR_ID, check.preferredMirror.id)
            .apply()
    }

    private fun readStoredCheck(
        context: Context,
        localVersion: LauncherVersion,
    ): LauncherUpdateCheck? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing or unparseable stored version means there is no stored check at all.
        val remoteVersion = prefs.getString(KEY_REMOTE_VERSION, null)
            ?.let(LauncherVersion::parse)
            ?: return null
        val preferredMirror = readStoredPreferredMirror(context)
            ?: MIRRORS.first()
        val remoteInfo = RemoteUpdateInfo(
            version = remoteVersion,
            mandatory = prefs.getBoolean(KEY_REMOTE_MANDATORY, false),
        )
        // requiresUpdate is recomputed against the current local version, so a stored remote
        // version that the installed launcher has since reached yields false.
        return LauncherUpdateCheck(
            localVersion = localVersion,
            remoteInfo = remoteInfo,
            requiresUpdate = remoteInfo.version > localVersion,
            preferredMirror = preferredMirror,
        )
    }

    private fun persistPreferredMirror(context: Context, mirror: UpdateMirror) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PREFERRED_MIRROR_ID, mirror.id)
            .apply()
    }

    private fun readStoredPreferredMirror(context: Context): UpdateMirror? {
        val mirrorId = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PREFERRED_MIRROR_ID, null)
        // A null or unknown id gives null, and callers substitute the first mirror.
        return MIRRORS.firstOrNull { it.id == mirrorId }
    }

    // Предпочтительное зеркало первым, остальные в исходном порядке.
    private fun orderedMirrors(preferredMirror: UpdateMirror?): List<UpdateMirror> {
        if (preferredMirror == null) return MIRRORS
        // For example, preferring "cdnru" gives [cdnru, cdn]; matching is by id, so the caller's
        // instance is placed first.
        return listOf(preferredMirror) + MIRRORS.filterNot { it.id == preferredMirror.id }
    }

}
