/*
 * Runs a logcat child process on a daemon thread and copies its output into files under
 * filesDir/support. It keeps the previous run's file and one rotated chunk of the current run.
 * start rotates the old files and launches the reader; collect reads the tails of the three files.
 * Both take lock, so a flush in collect never interleaves with a write or rotation in the reader
 * thread. writer always points at the stream the reader currently uses.
 */
package com.norvavex.bronline.neizzir.support

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import kotlin.concurrent.thread

/**
 * Непрерывно дописывает собственный logcat в `filesDir/support/logcat.cur.txt`.
 * При превышении [MAX_BYTES] текущий файл уходит в `logcat.cur.1.txt`, лог прошлого
 * сеанса хранится в `logcat.prev.txt`.
 */
object SupportLogcat {

    /** Порог ротации текущего файла. */
    private const val MAX_BYTES = 4L * 1024L * 1024L

    /**
     * Set under lock and never reset, so only the first start does anything, even if its reader
     * thread later stops.
     */
    @Volatile
    private var started = false

    @Volatile
    private var writer: BufferedWriter? = null

    private val lock = Any()

    private fun dir(context: Context): File = File(context.applicationContext.filesDir, "support")

    private fun current(context: Context): File = File(dir(context), "logcat.cur.txt")

    private fun overflow(context: Context): File = File(dir(context), "logcat.cur.1.txt")

    private fun previous(context: Context): File = File(dir(context), "logcat.prev.txt")

    fun start(context: Context) {
        synchronized(lock) {
            if (started) return
            started = true
        }

        val app = context.applicationContext
        dir(app).mkdirs()
        val cur = current(app)

        /**
         * Лог прежнего сеанса не теряется при перезаписи ниже: переезжает в отдельный
         * `prev`.
         */
        if (cur.isFile && cur.length() > 0) {
            // The old prev is deleted first so the rename has a free target.
            previous(app).delete()
            cur.renameTo(previous(app))
        }
        // A rotated chunk left from the previous run is dropped; only prev survives from that run.
        overflow(app).delete()

        thread(name = "SupportLogcat", isDaemon = true) {
            try {
                /**
                 * Без `-d` logcat не завершается и продолжает отдавать новые строки:
                 * `-d` дал бы один снимок и завершился бы сам.
                 */
                val process = ProcessBuilder("logcat", "-v", "threadtime")
                    .redirectErrorStream(true)
                    .start()

                // Opening the stream truncates cur, which after the move above is empty or new.
                var out = BufferedWriter(OutputStreamWriter(cur.outputStream(), Charsets.UTF_8))
                writer = out
                var size = 0L
                process.inputStream.bufferedReader().use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        synchronized(lock) {
                            out.write(line)
                            out.newLine()
                            // size counts UTF-16 characters plus one per newline, not encoded
                            // bytes, so with non-ASCII text the file can exceed MAX_BYTES before
                            // it rotates.
                            size += line.length + 1L
                            // Flushes only when no further line is already waiting, so a burst is
                            // written in one go and the file is current once the reader catches
                            // up.
                            if (!reader.ready()) out.flush()
                            // The full file becomes cur.1, replacing any older chunk, and writing
                            // restarts in an empty cur; so at most the current file and one
                            // earlier chunk of this run remain.
                            if (size > MAX_BYTES) {
                                out.close()
                                overflow(app).delete()
                                cur.renameTo(overflow(app))
                                out = BufferedWriter(
                                    OutputStreamWriter(cur.outputStream(), Charsets.UTF_8),
                                )
                                writer = out
                                size = 0L
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                // поток logcat оборвался - запись просто перестаёт пополняться.
            }
        }
    }

    /**
     * Собирает хвосты файлов в пределах [maxBytes], от прошлого сеанса к текущему.
     */
    @Throws(IOException::class)
    fun collect(context: Context, maxBytes: Int): String {
        val app = context.applicationContext
        synchronized(lock) {
            try {
                writer?.flush()
            } catch (t: Throwable) {
            }
        }
        val parts = ArrayList<String>()
        var budget = maxBytes
        val files = listOf(
            "текущий сеанс" to current(app),
            "текущий сеанс, начало" to overflow(app),
            "прошлый сеанс" to previous(app),
        )
        // Budget goes to the newest file first: current, then the rotated chunk, then the previous
        // run. Inserting each part at index 0 reverses that order in the output, so the text reads
        // oldest to newest. For example, with maxBytes 1000 and a 600-byte ASCII current file,
        // current is read whole and the chunk gets its last 400 bytes.
        for ((title, file) in files) {
            if (file.isFile && budget > 0) {
                val text = tail(file, budget)
                budget -= text.length
                parts.add(0, "===== logcat: $title =====\n$text")
            }
        }
        return parts.joinToString("\n")
    }

    private fun tail(file: File, budget: Int): String {
        RandomAccessFile(file, "r").use { raf ->
            val size = raf.length()
            // Reads at most budget bytes from the end; the length read never exceeds budget, so
            // the toInt conversion fits.
            val start = if (size > budget) size - budget else 0L
            raf.seek(start)
            val bytes = ByteArray((size - start).toInt())
            raf.readFully(bytes)
            // When start is past 0 the partial first line is dropped below; if the text has no
            // newline at all, substringAfter returns it whole.
            val text = String(bytes, Charsets.UTF_8)

            /**
             * Чтение с середины файла может начаться посреди строки - отрезаем всё до
             * первой границы строки.
             */
            return if (start > 0) text.substringAfter('\n', text) else text
        }
    }
}
