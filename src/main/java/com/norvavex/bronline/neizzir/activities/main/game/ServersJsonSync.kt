/*
 * Keeps a local copy of the server list JSON in the app's private files directory in step with the
 * copy fetched through the network router. sync gets bytes from downloadFromCdn and checks them
 * with isValidServerList. It then compares SHA-256 hex digests with the local file, and only on a
 * difference replaces it through writeAtomically. DownloadResult carries the bytes plus whether
 * every reported failure ended in HTTP 404, which only changes which warning is logged.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.content.Context
import android.util.Log
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONArray

/**
 * Синхронизация списка серверов `servers.json` с CDN в `filesDir/NEIZZIR/servers.json`.
 *
 * Файл перезаписывается только если с CDN пришёл валидный непустой JSON-массив,
 * хэш которого отличается от локального; запись атомарная (tmp-файл + rename).
 * При любой ошибке локальный файл остаётся без изменений.
 */
object ServersJsonSync {

    private const val TAG = "ServersJsonSync"

    private const val SERVERS_JSON_PATH = "/servers.json"

    /** Максимальный допустимый размер `servers.json`. */
    private const val MAX_SERVERS_JSON_BYTES = 256 * 1024

    /**
     * Exceptions inside the try are logged and swallowed. Every early return and every failure
     * path leaves the existing local file untouched.
     */
    suspend fun sync(context: Context) {
        val neizzirDir = File(context.filesDir, "NEIZZIR")
        // The mkdirs result is ignored here; writeAtomically checks the directory again and throws
        // if it is still missing.
        if (!neizzirDir.exists()) {
            neizzirDir.mkdirs()
        }
        val localFile = File(neizzirDir, "servers.json")
        try {
            val (remoteBytes, missingOnAllCdn) = downloadFromCdn()
            if (remoteBytes != null) {
                // Rejecting here means non-JSON text, a non-array value or an empty array never
                // reaches disk.
                if (!isValidServerList(remoteBytes)) {
                    Log.e(TAG, "CDN returned an invalid servers.json; keeping the last valid local file")
                    return
                }
                val remoteHash = sha256(remoteBytes)
                // With no local file the hash check is skipped and the remote bytes are always
                // written.
                if (localFile.exists()) {
                    val localHash = sha256(localFile.readBytes())
                    if (localHash == remoteHash) {
                        Log.d(TAG, "servers.json уже актуален, обновление не требуется")
                        return
                    }
                }
                writeAtomically(localFile, remoteBytes)
                Log.i(TAG, "servers.json обновлён/создан из CDN")
            } else if (missingOnAllCdn) {
                Log.w(TAG, "servers.json отсутствует на CDN; последний валидный локальный файл сохранён")
            } else {
                Log.w(
                    TAG,
                    "Не удалось получить корректный servers.json (сеть/ошибка сервера). Локальный файл оставлен без изменений.",
                )
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Ошибка при синхронизации servers.json", e)
        }
    }

    private suspend fun downloadFromCdn(): DownloadResult {
        val result = NetworkRuntime.router.getBytes(
            EndpointGroup.KOLSON,
            SERVERS_JSON_PATH,
            maxBytes = MAX_SERVERS_JSON_BYTES.toLong(),
            validator = ::isValidServerList,
        )
        // Success hands back the raw bytes. Failure keeps only the flag about whether the file was
        // missing everywhere.
        return when (result) {
            is NetworkResult.Success -> DownloadResult(result.value, missingOnAllCdn = false)
            is NetworkResult.Failure -> DownloadResult(
                bytes = null,
                missingOnAllCdn = result.errors.isNotEmpty() && result.errors.all { it.endsWith("HTTP 404") },
            )
        }
    }

    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val out = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Masking turns the signed byte into 0..255, so -1 becomes 255 and is written as "ff".
            // Byte 5 becomes "05" through the padding below, which keeps the 32-byte digest at 64
            // characters.
            val v = b.toInt() and 0xFF
            if (v < 0x10) out.append('0')
            out.append(Integer.toHexString(v))
        }
        return out.toString()
    }

    private fun isValidServerList(bytes: ByteArray): Boolean {
        // The size limit is 256 * 1024 = 262144 bytes, the same cap passed to the download.
        if (bytes.isEmpty() || bytes.size > MAX_SERVERS_JSON_BYTES) return false
        return runCatching {
            // runCatching turns a parse error into false, so "[]", "{}" and malformed text are all
            // invalid.
            JSONArray(String(bytes, StandardCharsets.UTF_8)).length() > 0
        }.getOrDefault(false)
    }

    private fun writeAtomically(target: java.io.File, bytes: ByteArray) {
        val parent = target.parentFile ?: throw java.io.IOException("servers.json has no parent directory")
        // && binds tighter than ||, so this throws when mkdirs fails or when the path is still not
        // a directory afterwards.
        if (!parent.isDirectory && !parent.mkdirs() || !parent.isDirectory) {
            throw java.io.IOException("Cannot create ${parent.absolutePath}")
        }
        val temporary = java.io.File(parent, "${target.name}.tmp")
        // A leftover temp file from an earlier interrupted write is removed first; if it cannot be
        // removed, the method aborts before touching the target.
        if (temporary.exists() && !temporary.delete()) {
            throw java.io.IOException("Cannot remove stale ${temporary.absolutePath}")
        }
        try {
            FileOutputStream(temporary, false).use { stream ->
                stream.write(bytes)
                stream.flush()
                // Syncing the descriptor before the rename means the published file already holds
                // the full bytes on storage.
                stream.fd.sync()
            }
            if (!temporary.renameTo(target)) {
                throw java.io.IOException("Cannot publish ${target.absolutePath}")
            }
        } finally {
            // After a successful rename the temp file no longer exists. On any failure this
            // removes the partial copy.
            if (temporary.exists()) temporary.delete()
        }
    }

    private data class DownloadResult(
        val bytes: ByteArray?,
        val missingOnAllCdn: Boolean,
    ) {
        /**
         * Arrays are compared by content, not by reference, and hashCode uses contentHashCode to
         * stay consistent with this.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as DownloadResult
            if (missingOnAllCdn != other.missingOnAllCdn) return false
            if (!bytes.contentEquals(other.bytes)) return false
            return true
        }

        override fun hashCode(): Int {
            var result = missingOnAllCdn.hashCode()
            result = 31 * result + (bytes?.contentHashCode() ?: 0)
            return result
        }
    }
}
