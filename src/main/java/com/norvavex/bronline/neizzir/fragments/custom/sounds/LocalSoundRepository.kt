/*
 * Stores user-imported sound files for each SoundCategory in an app-private folder, with a JSON
 * index of their metadata kept beside them. Importing copies a content Uri into a temporary file
 * under size and time limits, validates the audio, names it by its SHA-256 hash and then records
 * it in the index. Listing, importing and deletion all run on the IO dispatcher under one shared
 * mutex, so the index is never read and rewritten by two callers at once. Each of these calls also
 * clears leftover temporary files first, except deletion.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

internal class LocalSoundRepository(context: Context) {
    private val context = context.applicationContext
    private val directory = File(context.filesDir, "custom_sounds")
    /**
     * A new AtomicFile is made on each access, so write keeps a single instance for its
     * startWrite, finishWrite and failWrite calls.
     */
    private val index: AtomicFile get() = AtomicFile(File(directory, "index.json"))

    fun file(item: LocalSound): File {
        // The id must be 64 lowercase hex characters and the extension must be allowed for the
        // category, otherwise IllegalArgumentException is thrown; read relies on this to reject
        // bad index entries.
        require(item.id.matches(Regex("[a-f0-9]{64}")) && item.info.extension in item.category.formats)
        // The name takes the form "<category>_<id>.<extension>", so the same content can have one
        // file in each category.
        return File(directory, "${item.category.name.lowercase()}_${item.id}.${item.info.extension}")
    }

    suspend fun list(category: SoundCategory): List<LocalSound> = withContext(Dispatchers.IO) {
        mutex.withLock {
            clearTemporaryFiles()
            // Entries whose file has disappeared are hidden. The result is reversed because import
            // appends new items, so the newest comes first.
            read().filter { it.category == category && file(it).isFile }.asReversed()
        }
    }

    suspend fun `import`(uri: Uri, category: SoundCategory): LocalSound = withContext(Dispatchers.IO) {
        mutex.withLock {
            // withTimeout cannot interrupt blocking provider IO, so a manual deadline check and
            // the watchdog below back it up with the same 10 second limit.
            withTimeout(10_000L) {
                check(directory.isDirectory || directory.mkdirs()) { "Хранилище недоступно" }
                clearTemporaryFiles()
                val coroutine = currentCoroutineContext()
                val deadline = SystemClock.elapsedRealtime() + 10_000L
                // Проверка отмены корутины и общего срока импорта; вызывается при копировании и хешировании.
                val checkDeadline = {
                    coroutine.ensureActive()
                    check(SystemClock.elapsedRealtime() < deadline) { "Проверка заняла слишком долго" }
                }
                val cancellation = CancellationSignal()
                val activeInput = AtomicReference<java.io.InputStream?>()
                // If the timeout fires, the watchdog cancels any pending query or open and closes
                // the stream being copied, which makes a blocked read fail.
                val timeout = watchdog.schedule(
                    {
                        runCatching { cancellation.cancel() }
                        runCatching { activeInput.getAndSet(null)?.close() }
                    },
                    10_000L,
                    TimeUnit.MILLISECONDS
                )
                try {
                    val name = context.contentResolver.query(
                        uri,
                        arrayOf(OpenableColumns.DISPLAY_NAME),
                        null,
                        null,
                        null,
                        cancellation
                    )
                        ?.use { cursor ->
                            if (cursor.moveToFirst()) cursor.getString(0)
                            else null
                        }
                        ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')
                    // For example "Track.MP3" gives "mp3", while a name without a dot gives "" and
                    // fails the check below.
                    val extension = name.substringAfterLast('.', "").lowercase()
                    require(extension in category.formats) {
                        "Поддерживаемые форматы: ${category.formats.joinToString { it.uppercase() }}"
                    }
                    // The file is created in the target folder so that renameTo stays on one
                    // filesystem. Its "import_" prefix and ".tmp" suffix match
                    // clearTemporaryFiles.
                    val temporary = File.createTempFile("import_", ".tmp", directory)
                    try {
                        context.contentResolver.openAssetFileDescriptor(uri, "r", cancellation)?.use { file ->
                            file.createInputStream().use { input ->
                                activeInput.set(input)
                                try {
                                    FileOutputStream(temporary).use { output ->
                                        SoundRules.copyBounded(input, output, checkDeadline)
                                        // The copy is flushed to disk before validation and
                                        // hashing read it back.
                                        output.fd.sync()
                                    }
                                } finally { activeInput.set(null) }
                            }
                        } ?: require(false) { "Не удалось открыть файл" }
                        val info = AndroidSoundValidator.validate(temporary, extension, category)
                        checkDeadline()
                        val digest = MessageDigest.getInstance("SHA-256")
                        temporary.inputStream().use { input ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                checkDeadline()
                                val size = input.read(buffer)
                                if (size < 0) break
                                digest.update(buffer, 0, size)
                            }
                        }
                        // Each byte is masked to 0..255 before hex formatting, so the byte -1
                        // becomes "ff" rather than a negative value.
                        val id = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                        val items = read()
                        // If the same content already exists in this category with its file
                        // present, that item is returned unchanged, and the finally block deletes
                        // the new copy.
                        items.firstOrNull { it.id == id && it.category == category }?.let {
                            if (file(it).isFile) return@withTimeout it
                        }
                        // Control characters are removed and the name is limited to 160
                        // characters; a blank result falls back to the default name.
                        val cleanName = name.filterNot(Char::isISOControl).take(160).ifBlank { "Мой звук" }
                        val item = LocalSound(id, category, cleanName, info, temporary.length())
                        val destination = file(item)
                        if (destination.exists()) check(destination.delete())
                        // After the rename succeeds, the temporary path no longer exists, so the
                        // delete in the finally block has no effect on the stored file.
                        check(temporary.renameTo(destination)) { "Не удалось сохранить звук" }
                        try {
                            // Any stale entry with the same id and category is replaced, and the
                            // new item goes at the end.
                            write(items.filterNot { it.id == id && it.category == category } + item)
                        } catch (error: Exception) {
                            // If the index cannot be written, the stored file is removed so no
                            // file is left without an entry.
                            destination.delete()
                            throw error
                        }
                        item
                    } finally {
                        temporary.delete()
                    }
                } finally {
                    // The watchdog task is cancelled without interruption whether the import
                    // succeeded or failed.
                    timeout.cancel(false)
                }
            }
        }
    }

    // Удаляет оставшиеся временные файлы импорта.
    private fun clearTemporaryFiles() {
        // listFiles returns null when the folder is missing, and the safe call then does nothing.
        directory.listFiles { file -> file.isFile && file.name.startsWith("import_") && file.extension == "tmp" }
            ?.forEach(File::delete)
    }

    suspend fun delete(item: LocalSound): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            val items = read()
            // The index is rewritten before the file is deleted. A failed write leaves both the
            // entry and the file in place.
            write(items.filterNot { it.id == item.id && it.category == item.category })
            file(item).delete()
        }
    }

    private fun read(): List<LocalSound> {
        val text = try {
            index.openRead().bufferedReader().use { it.readText() }
        } catch (_: FileNotFoundException) {
            // A missing index means no sounds have been saved yet. Malformed JSON still throws.
            return emptyList()
        }
        val array = JSONArray(text)
        return (0 until array.length()).map { position ->
            val value = array.getJSONObject(position)
            LocalSound(
                id = value.getString("id"),
                category = SoundCategory.valueOf(value.getString("category")),
                name = value.getString("name"),
                info = SoundInfo(
                    value.getString("extension"),
                    value.getLong("durationMs"),
                    value.getInt("sampleRate"),
                    value.getInt("channels")
                ),
                bytes = value.getLong("bytes")
            ).also { file(it) }
        }
    }

    private fun write(items: List<LocalSound>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().apply {
                put("id", item.id)
                put("category", item.category.name)
                put("name", item.name)
                put("extension", item.info.extension)
                put("durationMs", item.info.durationMs)
                put("sampleRate", item.info.sampleRate)
                put("channels", item.info.channels)
                put("bytes", item.bytes)
            })
        }
        val atomic = index
        val output = atomic.startWrite()
        try {
            // Весь индекс пишется во временный AtomicFile и только потом становится видимым, поэтому сбой не оставляет читателю частичный JSON.
            output.write(array.toString().toByteArray())
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
    }

    companion object {
        /**
         * Because the mutex is in the companion object, it serializes work across all repository
         * instances, not just within one.
         */
        private val mutex = Mutex()
        /**
         * The thread is a daemon so that a pending timeout task does not keep the process alive.
         */
        private val watchdog = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "sound-import-timeout").apply { isDaemon = true }
        }
    }
}
