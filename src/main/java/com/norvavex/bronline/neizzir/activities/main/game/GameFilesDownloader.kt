/*
 * Fetches a checksum manifest from the KOLSON endpoint group and downloads each listed GameFiles
 * entry that is not yet present under a root directory. downloadMissing holds a shared mutex,
 * loads and parses the manifest, then starts one coroutine per entry, each gated by the injected
 * semaphore, and sums their per-entry Results. Each entry is staged in a temporary file beside its
 * destination and renamed into place only if the destination still does not exist; an existing
 * file counts as skipped. Failures are logged and returned as error strings rather than thrown,
 * while cancellation is rethrown.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.content.Context
import android.util.Log
import com.norvavex.bronline.neizzir.network.CachePolicy
import com.norvavex.bronline.neizzir.network.DownloadSpec
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.EndpointRouter
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

internal class GameFilesDownloader(
    private val router: EndpointRouter = NetworkRuntime.router,
    private val downloadSemaphore: Semaphore = NetworkRuntime.gameDownloadSemaphore,
) {
    /**
     * Describes either one entry or a whole run; any failure produces a Result carrying a single
     * message and zero counts.
     */
    data class Result(
        val downloaded: Int = 0,
        val skipped: Int = 0,
        val errors: List<String> = emptyList()
    )

    /**
     * Returns a failure Result instead of throwing when external storage has no files directory.
     */
    suspend fun downloadMissing(context: Context): Result {
        val root = context.getExternalFilesDir(null)
            ?: return failure("External files directory is unavailable")
        return downloadMissing(root)
    }

    internal suspend fun downloadMissing(root: File): Result = withContext(Dispatchers.IO) {
        // The mutex lives in the companion, so every instance shares it and two runs never prepare
        // files at the same time.
        preparationMutex.withLock {
            try {
                val canonicalRoot = root.canonicalFile
                ensureDirectory(canonicalRoot)
                // The lambda accepts a response only when parseManifest succeeds on it, so a
                // malformed body is reported as invalid to the router.
                val manifest = router.getBytes(
                    EndpointGroup.KOLSON,
                    "/Custom/checksums.json",
                    CachePolicy.LastKnownGood("game-files-checksums", 60_000L),
                ) { bytes -> runCatching { parseManifest(bytes) }.isSuccess }
                if (manifest is NetworkResult.Failure) {
                    return@withLock failure("Cannot load GameFiles manifest: ${manifest.errors.joinToString()}")
                }
                @Suppress("UNCHECKED_CAST")
                val entries = parseManifest((manifest as NetworkResult.Success<ByteArray>).value)
                // downloadEntry catches its own non-cancellation exceptions, so one failing file
                // does not cancel its siblings in this scope.
                val results = coroutineScope {
                    entries.map { entry ->
                        async { downloadSemaphore.withPermit { downloadEntry(canonicalRoot, entry) } }
                    }.awaitAll()
                }
                // For example, three entries that end downloaded, skipped and failed give
                // Result(1, 1, [that failure's message]).
                Result(results.sumOf { it.downloaded }, results.sumOf { it.skipped }, results.flatMap { it.errors })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failure("Cannot prepare GameFiles: ${error.message}", error)
            }
        }
    }

    private data class Entry(
        val path: String,
        val size: Long,
        val sha1: String,
    ) {
        /**
         * For example, "GameFiles/a/b.bin" yields "a/b.bin".
         */
        val relativePath: String
            get() = path.removePrefix(PREFIX)
    }

    private suspend fun downloadEntry(root: File, entry: Entry): Result {
        var partial: File? = null
        return try {
            coroutineContext.ensureActive()
            val destination = serverFileUnder(root, entry.relativePath)
            // An existing file is counted as skipped without checking its size or hash.
            if (existingFile(destination)) return Result(skipped = 1)
            val parent = requireNotNull(destination.parentFile)
            ensureDirectory(parent)
            val temporary = File.createTempFile(".game-files-", ".tmp", destination.parentFile)
            partial = temporary
            // Zero-size entries need no network; the empty temporary file is installed once the
            // declared digest matches EMPTY_SHA1.
            if (entry.size == 0L) {
                if (!entry.sha1.equals(EMPTY_SHA1, ignoreCase = true)) error("Invalid empty-file SHA-1")
            } else {
                // Each segment is encoded separately so slashes survive; URLEncoder writes spaces
                // as "+", hence "%20", e.g. "GameFiles/my file" becomes
                // "/Custom/GameFiles/my%20file".
                val remotePath = "/Custom/" + entry.path.split('/')
                    .joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
                val download = router.download(
                    EndpointGroup.KOLSON,
                    remotePath,
                    DownloadSpec(temporary, entry.size, entry.sha1, false),
                )
                if (download is NetworkResult.Failure) {
                    return failure("${entry.path}: ${download.errors.joinToString()}", download.cause)
                }
            }
            // Re-checked after the download because another file may have appeared at the
            // destination meanwhile; the staged copy is then discarded in finally.
            coroutineContext.ensureActive()
            serverFileUnder(root, entry.relativePath)
            if (existingFile(destination)) return Result(skipped = 1)
            check(temporary.renameTo(destination)) { "Cannot install ${entry.relativePath}" }
            Result(downloaded = 1)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failure("${entry.path}: ${error.message}", error)
        } finally {
            // Remove the staged file together with any leftover ".part" sibling.
            partial?.let { file ->
                deleteTemporary(File(file.parentFile, "${file.name}.part"))
                // After a successful rename the temporary path no longer exists, so this call does
                // nothing.
                deleteTemporary(file)
            }
        }
    }

    private fun existingFile(destination: File): Boolean {
        if (!destination.exists()) return false
        // A directory at the destination throws, which downloadEntry turns into an error Result
        // for that entry.
        check(destination.isFile) { "File/directory conflict: ${destination.path}" }
        return true
    }

    private fun parseManifest(bytes: ByteArray): List<Entry> {
        val files = JSONObject(String(bytes)).getJSONArray("files")
        val entries = buildList {
            for (index in 0 until files.length()) {
                val item = files.getJSONObject(index)
                val path = item.getString("path")
                // Paths outside the prefix are silently ignored, but any other malformed entry
                // throws and rejects the whole manifest.
                if (!path.startsWith(PREFIX)) continue
                val childPath = path.removePrefix(PREFIX)
                validateServerPath(childPath)
                val sizeValue = item.get("size")
                val size = sizeValue.toString().toLongOrNull()
                // Size must be a JSON number whose text is a non-negative integer: 12 passes,
                // while 12.5 or the string "12" fails.
                require(sizeValue is Number && size != null && size >= 0L) { "Invalid size: $path" }
                val sha1 = item.getString("sha1")
                require(sha1.matches(Regex("[0-9a-fA-F]{40}"))) { "Invalid SHA-1: $path" }
                add(Entry(path, size, sha1))
            }
        }
        // Duplicates are compared by full path, and a single repeat rejects the manifest.
        require(entries.map(Entry::path).distinct().size == entries.size) { "Duplicate GameFiles paths" }
        return entries
    }

    private fun failure(message: String, cause: Throwable? = null): Result {
        Log.w(TAG, message, cause)
        return Result(errors = listOf(message))
    }

    private fun deleteTemporary(file: File) {
        if (file.exists() && !file.delete()) Log.w(TAG, "Cannot remove temporary file: $file")
    }

    private companion object {
        val preparationMutex = Mutex()
        const val TAG = "GameFilesDownloader"
        const val PREFIX = "GameFiles/"
        /**
         * The digest a zero-length entry must declare; the comparison ignores case.
         */
        const val EMPTY_SHA1 = "da39a3ee5e6b4b0d3255bfef95601890afd80709"
    }
}
