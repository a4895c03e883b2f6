/*
 * Prepares and loads an optional native library: it checks the user's access with a server, picks
 * a compatible build from a catalog, downloads and hash-checks it, then loads it into the process
 * before the game starts. Every public operation reports its outcome through the UmbrellaState
 * flow, and settings are kept in a private SharedPreferences file. One Mutex serializes refresh,
 * setEnabled, saveCommand and beforeGame; refresh and setEnabled return at once when it is already
 * held. A loaded library stays in the process, so loadedPath, loadedManaged and loadedIdentity
 * record what is loaded and decide when a restart is required.
 */
package com.norvavex.bronline.neizzir.umbrella

import android.content.Context
import android.os.Process
import android.util.Log
import com.norvavex.bronline.neizzir.DeviceIdentity
import com.norvavex.bronline.neizzir.KolsonLibrary
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository
import com.norvavex.bronline.neizzir.activities.main.updates.readLocalLauncherVersionText
import com.norvavex.bronline.neizzir.activities.main.util.KeyManager
import com.norvavex.bronline.neizzir.activities.main.util.NativeLibraryLoader
import com.norvavex.bronline.neizzir.network.DownloadSpec
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

object UmbrellaManager {
    const val CHANNEL_URL = "https://t.me/example_channel"

    /**
     * Held for a whole operation; callers using tryLock give up silently instead of queueing
     * behind it.
     */
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(UmbrellaState())
    val state: StateFlow<UmbrellaState> = mutableState.asStateFlow()

    /**
     * Assigned only by recordManualLoaded and by a successful load in beforeGame, both with
     * non-null paths; no code here resets it.
     */
    @Volatile private var loadedPath: String? = null
    @Volatile private var loadedManaged = false
    @Volatile private var loadedIdentity: String? = null
    val isLoaded: Boolean get() = loadedPath != null

    private fun prefs(c: Context) = c.getSharedPreferences("umbrella", Context.MODE_PRIVATE)
    fun enabled(c: Context) = prefs(c).getBoolean("enabled", false)

    /**
     * The cached access result belonged to the old key, so it is dropped and the next checkAccess
     * goes to the server. A library loaded under the old key stays active, so a restart is flagged
     * whenever one is loaded.
     */
    fun onKeyChanged(c: Context) {
        prefs(c).edit().remove("accessIdentity").remove("accessAt").remove("accessUntil").apply()
        if (enabled(c)) publish(c, restart = isLoaded)
    }

    /**
     * checkNotNull throws IllegalStateException with this message when external storage is
     * unavailable.
     */
    private fun config(c: Context): File = File(checkNotNull(c.getExternalFilesDir(null)) { "Папка игры недоступна" }, "config.umbr")
    /**
     * A parked command takes precedence over the file, so the caller sees the value that will
     * apply after a restart.
     */
    fun command(c: Context): String = prefs(c).getString("pendingCommand", null) ?: UmbrellaConfig.read(config(c))
    private fun kolsonCommand(c: Context): String = SettingsRepository(c).readMenuCommand(File(c.filesDir, "settings.ini"))
    fun pending(c: Context) = prefs(c).contains("pendingCommand")
    /**
     * True only once something is loaded, and then when a command is parked or the managed flag
     * differs from the setting, e.g. a manual copy loaded (managed false) and the user enables the
     * managed library.
     */
    private fun restartNeeded(c: Context) = isLoaded && (pending(c) || loadedManaged != enabled(c))

    /**
     * The restart default is evaluated at each call; a blank message is replaced by the restart
     * hint only when restart is true.
     */
    private fun publish(c: Context, message: String = "", busy: Boolean = false, progress: Int = -1, restart: Boolean = restartNeeded(c)) {
        mutableState.value = UmbrellaState(
            enabled = enabled(c),
            busy = busy,
            message = message.ifBlank { if (restart) "Перезапустите лаунчер, чтобы применить изменения Umbrella" else "" },
            progress = progress,
            restartRequired = restart
        )
    }

    /**
     * Missing or unreadable directories make listFiles return null and are skipped; the file name
     * match ignores case.
     */
    fun manualCopies(c: Context): List<File> {
        val abi = if (Process.is64Bit()) "arm64" else "arm32"
        val paths = buildList {
            add(File("/storage/emulated/0/1NEIZZIR/Modules/$abi"))
            c.getExternalFilesDir(null)?.parentFile?.let { root ->
                File(root, "Custom/modules").listFiles()?.filter(File::isDirectory)?.forEach { add(File(it, abi)) }
            }
        }
        return paths.flatMap { it.listFiles()?.filter { f -> f.isFile && f.name.equals("libumbrella.so", true) }.orEmpty() }
    }

    suspend fun refresh(c: Context): Unit = withContext(Dispatchers.IO) {
        if (!mutex.tryLock()) return@withContext
        try {
            // publish returns Unit, so it can double as the block's result.
            if (restartNeeded(c)) return@withContext publish(c, "Изменения вступят в силу после перезапуска лаунчера")
            if (enabled(c)) runPreparation(c) else publish(c, if (!Process.is64Bit()) "Umbrella доступна только в ARM64-версии приложения" else "")
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Disabling is saved immediately, while enabling is saved only after preparation succeeds, so
     * a failed access check leaves the setting off.
     */
    suspend fun setEnabled(c: Context, value: Boolean): Unit = withContext(Dispatchers.IO) {
        if (!mutex.tryLock()) return@withContext
        try {
            if (!value) {
                // A failed commit throws here and ends up as the published message below.
                check(prefs(c).edit().putBoolean("enabled", false).commit())
                publish(c, if (isLoaded) "Umbrella уже загружена. Перезапустите лаунчер; ручные копии продолжат работать" else "", restart = isLoaded)
            } else if (runPreparation(c) != null) {
                check(prefs(c).edit().putBoolean("enabled", true).commit())
                publish(c)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            publish(c, error.message ?: "Не удалось сохранить настройку Umbrella")
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Waits for the lock rather than skipping; validate throws before anything is written, and
     * such errors reach the caller.
     */
    suspend fun saveCommand(c: Context, value: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            UmbrellaConfig.validate(value, kolsonCommand(c))
            // An unchanged value causes no write and no state update.
            if (value == command(c)) return@withContext
            // While a library is loaded the config file is left alone; the value is parked in
            // preferences, which also makes restartNeeded true.
            if (isLoaded) {
                check(prefs(c).edit().putString("pendingCommand", value).commit())
                publish(c, "Новая команда применится после перезапуска лаунчера", restart = true)
            } else {
                UmbrellaConfig.write(config(c), value)
                check(prefs(c).edit().remove("pendingCommand").commit())
            }
        }
    }

    /**
     * Does nothing after a load. The preference is removed only after the file is written, so a
     * failure in between leaves the command parked for the next attempt.
     */
    fun applyPendingCommand(c: Context) {
        if (isLoaded) return
        val value = prefs(c).getString("pendingCommand", null) ?: return
        UmbrellaConfig.validate(value, kolsonCommand(c))
        UmbrellaConfig.write(config(c), value)
        check(prefs(c).edit().remove("pendingCommand").commit())
    }

    /**
     * loadedIdentity is not touched, so it keeps whatever a managed load set, or null.
     */
    fun recordManualLoaded(path: String) {
        loadedPath = path
        loadedManaged = false
    }

    /**
     * The NUL separator keeps key "ab" with id "c" distinct from "a" with "bc"; the 32-byte digest
     * becomes 64 hex characters. The JSON carries the raw values for the server.
     */
    private fun identity(c: Context): Pair<String, JSONObject> {
        val key = KeyManager.readSavedKey(c)
        val androidId = DeviceIdentity.current(c).orEmpty()
        if (key.isBlank() || androidId.isBlank()) throw IllegalStateException("Сначала активируйте ключ лаунчера")
        val digest = MessageDigest.getInstance("SHA-256").digest("$key\u0000$androidId".toByteArray()).joinToString("") { "%02x".format(it) }
        return digest to JSONObject().put("key", key).put("android_id", androidId)
    }

    /**
     * A cached result is reused only while the policy calls it fresh, the stored deadline has not
     * passed and it was stored for the same identity.
     */
    private suspend fun checkAccess(c: Context): String {
        val (identity, request) = identity(c)
        val p = prefs(c)
        val now = System.currentTimeMillis()
        if (p.getString("accessIdentity", null) != identity) p.edit().remove("accessIdentity").remove("accessAt").remove("accessUntil").commit()
        if (UmbrellaPolicy.fresh(p.getLong("accessAt", 0), now) && now < p.getLong("accessUntil", 0) &&
            p.getString("accessIdentity", null) == identity
        ) return identity
        // The validator accepts only bodies carrying one of the four known statuses, and 403
        // counts as a usable reply so a denial still reaches the status switch.
        val response = NetworkRuntime.router.postBytes(
            EndpointGroup.KOLSON, "/api/umbrella/access",
            { request.toString().toRequestBody("application/json".toMediaType()) },
            readOnly = false,
            validator = { runCatching { JSONObject(String(it)).getString("status") in setOf("allowed", "unsubscribed", "invalid_key", "unavailable") }.getOrDefault(false) },
            acceptedStatuses = setOf(403)
        )
        val body = (response as? NetworkResult.Success)?.value ?: throw IllegalStateException("Не удалось проверить подписку. Игра запустится без Umbrella")
        val json = JSONObject(String(body))
        // The deadline is cleared before the status is examined, so any outcome other than a
        // successful "allowed" leaves no usable cache.
        p.edit().remove("accessUntil").commit()
        when (json.getString("status")) {
            "allowed" -> {
                // A confirmed subscription is cached for at most one day
                val ttl = ((json.getLong("expiresAt") - json.getLong("serverTime")) * 1000)
                    .coerceAtMost(86_400_000L)
                // The lifetime uses the server's own clock difference, e.g. expiresAt 1000 and
                // serverTime 400 give 600 s, that is 600000 ms; a value of zero or less means
                // expiry already passed.
                if (ttl <= 0) throw IllegalStateException("Срок подтверждения подписки истёк")
                // The key may have changed during the network call; a result is never stored under
                // an identity that is no longer current.
                check(identity(c).first == identity) { "Ключ изменился. Повторите проверку" }
                check(p.edit().putString("accessIdentity", identity).putLong("accessAt", now)
                    .putLong("accessUntil", now + ttl).commit())
            }
            "unsubscribed" -> throw IllegalStateException("Подпишитесь на $CHANNEL_URL и включите Umbrella снова. Premium: подписка не требуется")
            "invalid_key" -> throw IllegalStateException("Проверьте ключ лаунчера и привязку устройства")
            else -> throw IllegalStateException("Проверка Telegram временно недоступна")
        }
        return identity
    }

    /**
     * Only a response that parses counts as success, and it is cached with its time. On failure
     * the cache is used while the policy calls it fresh; otherwise the call throws.
     */
    suspend fun catalog(c: Context): List<UmbrellaBuild> = withContext(Dispatchers.IO) {
        NetworkRuntime.initialize(c)
        val p = prefs(c)
        when (val result = NetworkRuntime.router.getBytes(EndpointGroup.KOLSON, "/api/umbrella/catalog") {
            runCatching { UmbrellaPolicy.parseCatalog(it) }.isSuccess
        }) {
            is NetworkResult.Success -> UmbrellaPolicy.parseCatalog(result.value).also {
                check(p.edit().putString("catalog", String(result.value)).putLong("catalogAt", System.currentTimeMillis()).commit())
            }
            else -> if (UmbrellaPolicy.fresh(p.getLong("catalogAt", 0), System.currentTimeMillis()))
                p.getString("catalog", null)?.toByteArray()?.let(UmbrellaPolicy::parseCatalog)
                    ?: throw IllegalStateException("Не удалось проверить совместимость. Повторите позже")
            else throw IllegalStateException("Не удалось проверить совместимость. Повторите позже")
        }
    }

    private data class Prepared(val build: UmbrellaBuild, val file: File, val identity: String)

    /**
     * Steps run in order: architecture check, access check, build choice, then reuse or download;
     * each publish with busy keeps the UI showing work in progress.
     */
    private suspend fun prepare(c: Context): Prepared {
        if (!Process.is64Bit()) throw IllegalStateException("Umbrella доступна только в ARM64-версии приложения")
        NetworkRuntime.initialize(c)
        publish(c, busy = true)
        val identity = checkAccess(c)
        publish(c, busy = true)
        val version = c.packageManager.getPackageInfo(c.packageName, 0).versionName.orEmpty()
        val build = UmbrellaPolicy.choose(catalog(c), readLocalLauncherVersionText(c), version)
        /**
         * The path includes launcher version, game version and hash, so different builds never
         * share a file.
         */
        val destination = File(c.filesDir, "umbrella/${build.launcherVersion}/${build.gameVersion}/${build.sha256}/libumbrella.so")
        if (UmbrellaPolicy.verified(destination, build)) {
            NativeLibraryLoader.makeReadOnly(destination)
        } else {
            // A loaded file that no longer verifies must not be replaced inside the running
            // process.
            check(destination.absolutePath != loadedPath) { "Загруженный файл изменён. Требуется перезапуск" }
            // Downloading beside the destination keeps the final rename within one directory.
            val temporary = File(destination.parentFile, "download.so")
            publish(c, busy = true, progress = 0)
            val result = NetworkRuntime.router.download(
                EndpointGroup.KOLSON, build.library,
                DownloadSpec(temporary, build.size, expectedSha256 = build.sha256)
            ) { progress -> publish(c, busy = true, progress = progress.percent) }
            try {
                check(result is NetworkResult.Success && UmbrellaPolicy.verified(temporary, build)) {
                    "Не удалось скачать и проверить Umbrella. Повторите попытку"
                }
                NativeLibraryLoader.makeReadOnly(temporary)
                check(temporary.renameTo(destination)) { "Не удалось сохранить Umbrella" }
            } finally {
                temporary.delete()
            }
        }
        /**
         * Checked again because the key may have changed during the download.
         */
        check(identity(c).first == identity) { "Ключ изменился. Повторите проверку" }
        return Prepared(build, destination, identity)
    }

    /**
     * Failures become a published message and null, so callers decide without catching; a
     * successful run clears busy and progress.
     */
    private suspend fun runPreparation(c: Context): Prepared? = try {
        prepare(c).also { publish(c) }
    } catch (error: CancellationException) {
        publish(c)
        throw error
    } catch (error: Exception) {
        publish(c, error.message ?: "Не удалось подготовить Umbrella")
        Log.w("Umbrella", "Preparation failed: ${error.javaClass.simpleName}")
        null
    }

    /**
     * Returns false, blocking the game, only when a restart is required; a skipped or failed load
     * still returns true.
     */
    suspend fun beforeGame(c: Context): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
        if (restartNeeded(c)) {
            publish(c, "Перезапустите лаунчер, чтобы применить изменение Umbrella", restart = true)
            return@withContext false
        }
        val active = enabled(c)
        val prepared = if (active) runPreparation(c) else null
        // An enabled library that is already loaded must match the prepared file and identity;
        // otherwise only a restart can fix it.
        if (active && isLoaded && (prepared == null || loadedPath != prepared.file.absolutePath || loadedIdentity != prepared.identity)) {
            publish(c, "В процессе уже работает другая или недоступная Umbrella. Требуется перезапуск", restart = true)
            return@withContext false
        }
        NativeLibraryLoader.load(c, active)
        // Loading happens at most once per process, since isLoaded stays true afterwards.
        if (active && prepared != null && !isLoaded) {
            try {
                applyPendingCommand(c)
                // The config is validated after any parked command has been moved into it.
                UmbrellaConfig.validate(UmbrellaConfig.read(config(c)), kolsonCommand(c))
                // The file is checked again right before loading to narrow the gap between check
                // and use.
                check(UmbrellaPolicy.verified(prepared.file, prepared.build)) { "Проверка файла Umbrella не пройдена" }
                check(identity(c).first == prepared.identity) { "Ключ изменился" }
                if (KolsonLibrary.isLibraryLoaded()) {
                    check(KolsonLibrary.prepareOptionalLibrary(prepared.file.absolutePath)) { "Защита не разрешила эту сборку Umbrella. Подождите публикации обновления" }
                }
                check(identity(c).first == prepared.identity) { "Ключ изменился. Umbrella пропущена" }
                System.load(prepared.file.absolutePath)
                // State is recorded only after System.load succeeds, so a failed load leaves
                // isLoaded false.
                loadedPath = prepared.file.absolutePath
                loadedManaged = true
                loadedIdentity = prepared.identity
                KolsonLibrary.notifyModuleLoaded()
                publish(c)
            } catch (error: UnsatisfiedLinkError) {
                publish(c, "Не удалось загрузить Umbrella. Игра запустится без неё")
                Log.w("Umbrella", "Optional JNI unavailable", error)
            } catch (error: Exception) { publish(c, error.message ?: "Umbrella пропущена") }
        }
        // Clears any stale message once a matching library is confirmed as loaded.
        if (active && isLoaded && prepared != null) publish(c)
        true
        }
    }
}
