/*
 * Builds a binary index of the uncompressed audio entries (.mp3, .wav, .ogg) in a ZIP archive, so
 * each entry's raw bytes can be read directly at a known position in the file. build lists entries
 * through zip4j's central directory. For each audio entry it reads the local file header through
 * one shared RandomAccessFile to find where the data really starts. It then sorts the entries by
 * lowercase name and writes a little-endian .bpcmeta file into outDir. Finally it re-reads the
 * first four bytes at each computed offset and only logs a warning when the expected format
 * signature is missing.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.enums.CompressionMethod

private const val TAG_BPC = "BpcMetaGenerator"

object BpcMetaGenerator {

    /**
     * Генерация .bpcmeta из ZIP-архива без сжатия (STORE). Возвращает сохранённый файл.
     */
    fun build(zip: File, outDir: File): File {
        require(zip.exists()) { "Нет файла ${zip.path}" }
        outDir.mkdirs()

        // off is the absolute position of the entry's data in the ZIP, size is its byte length,
        // and mp3 is 1 for .mp3 names and 0 for .wav or .ogg.
        data class E(val off: Long, val size: Long, val mp3: Int, val name: String)

        val entries = ArrayList<E>()
        RandomAccessFile(zip, "r").use { raf ->
            ZipFile(zip).use { zf ->
                // Декодируем имена файлов в UTF-8
                runCatching { zf.charset = Charsets.UTF_8 }

                for (fh in zf.fileHeaders) {
                    if (fh.isDirectory) continue
                    val name = fh.fileName!!
                    val lower = name.lowercase()
                    val isAudio = lower.endsWith(".mp3") || lower.endsWith(".wav") || lower.endsWith(".ogg")
                    if (!isAudio) continue

                    // Only STORE entries are accepted because the index pairs a raw file offset
                    // with uncompressedSize; for any other method the bytes at that offset would
                    // not be the playable audio.
                    if (fh.compressionMethod != CompressionMethod.STORE) {
                        throw IllegalArgumentException(
                            "Файл \"$name\" сжат (${fh.compressionMethod}). Упакуйте ZIP без сжатия (STORE)."
                        )
                    }
                    // The central directory gives only the header position; the data start depends
                    // on the name and extra-field lengths stored in the local header itself, which
                    // can differ from the central directory's copy.
                    val off = localDataOffsetFromLFH(raf, fh.offsetLocalHeader)

                    // Размер
                    val size = fh.uncompressedSize

                    // Тип MP3
                    val mp3Flag = if (lower.endsWith(".mp3")) 1 else 0

                    entries.add(E(off, size, mp3Flag, name))
                }
            }
        }

        // Детерминированный порядок
        entries.sortBy { it.name.lowercase() }

        // Пишем .bpcmeta компактным бинарником
        // Формат: [u32 count] затем count * { u32 off, u32 size, u8 isMp3, u16 nameLen, bytes nameUtf8 }
        val utf8 = Charsets.UTF_8
        // Each record takes 4+4+1+2 = 11 fixed bytes plus the UTF-8 name, after a 4-byte count;
        // for a single entry named "a.mp3" the buffer is 4 + 11 + 5 = 20 bytes.
        val cap = 4 + entries.sumOf { 4 + 4 + 1 + 2 + it.name.toByteArray(utf8).size }
        val buf = ByteBuffer.allocate(cap).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(entries.size)
        for (e in entries) {
            // Offset and size are stored as 32-bit fields, matching the u32 slots in the format
            // comment above.
            buf.putInt(e.off.toInt())
            buf.putInt(e.size.toInt())
            buf.put(e.mp3.toByte())
            val nameBytes = e.name.toByteArray(utf8)
            // The length prefix is an unsigned 16-bit value, so it is capped at 0xFFFF, and the
            // name bytes written are capped the same way.
            buf.putShort(minOf(nameBytes.size, 0xFFFF).toShort())
            buf.put(nameBytes, 0, minOf(nameBytes.size, 0xFFFF))
        }

        val out = File(outDir, zip.nameWithoutExtension + ".bpcmeta")
        // buf.array() is the whole backing array of size cap, so the file is exactly the computed
        // length.
        out.writeBytes(buf.array())

        // Диагностика магий (не критично, только логи)
        runCatching { debugCheckSignatures(zip, entries) }
        return out
    }

    /**
     * По LFH-записи вычисляем
     * смещение данных относительно начала ZIP.
     */
    private fun localDataOffsetFromLFH(raf: RandomAccessFile, lfhOffset: Long): Long {
        // A local file header begins with 30 fixed bytes; the file name and extra field follow,
        // and then the entry data.
        raf.seek(lfhOffset)
        val h = ByteArray(30)
        raf.readFully(h)
        // Bytes 26–27 hold the name length and 28–29 the extra-field length, each little-endian;
        // with lfhOffset 100, nameLen 9 and extraLen 0, the data starts at 139.
        val nameLen = (h[26].toInt() and 0xFF) or ((h[27].toInt() and 0xFF) shl 8)
        val extraLen = (h[28].toInt() and 0xFF) or ((h[29].toInt() and 0xFF) shl 8)
        val sig = (h[0].toInt() and 0xFF) or
                ((h[1].toInt() and 0xFF) shl 8) or
                ((h[2].toInt() and 0xFF) shl 16) or
                ((h[3].toInt() and 0xFF) shl 24)
        // 0x04034b50 = "PK\3\4"
        require(sig == 0x04034B50) { "Неверная сигнатура LFH: 0x${sig.toUInt().toString(16)}" }
        return lfhOffset + 30 + nameLen + extraLen
    }

    // Записи — локальный класс из build, поэтому поля читаются через рефлексию
    private fun debugCheckSignatures(zip: File, list: List<Any>) {
        // Any failure, including a failed reflective field lookup or a short read, is caught and
        // logged, so this check never affects the file build produced.
        try {
            RandomAccessFile(zip, "r").use { raf ->
                for (e in list) {
                    // Entries arrive typed as Any, so off and name are read reflectively by their
                    // declared field names in E.
                    val off = e.javaClass.getDeclaredField("off").apply { isAccessible = true }.getLong(e)
                    val name = e.javaClass.getDeclaredField("name").apply { isAccessible = true }.get(e) as String
                    val nameLower = name.lowercase()
                    raf.seek(off)
                    val head = ByteArray(4)
                    raf.readFully(head)
                    val ok = when {
                        // WAV data is expected to start with "RIFF" and Ogg with "OggS".
                        nameLower.endsWith(".wav") -> head[0].toInt() == 'R'.code && head[1].toInt() == 'I'.code && head[2].toInt() == 'F'.code && head[3].toInt() == 'F'.code
                        nameLower.endsWith(".ogg") -> head[0].toInt() == 'O'.code && head[1].toInt() == 'g'.code && head[2].toInt() == 'g'.code && head[3].toInt() == 'S'.code
                        // MP3 passes if it starts with "ID3" or with 0xFF followed by a byte whose
                        // top three bits are set.
                        nameLower.endsWith(".mp3") -> {
                            // либо "ID3", либо 0xFF (фрейм-синк)
                            (head[0].toInt() == 'I'.code && head[1].toInt() == 'D'.code && head[2].toInt() == '3'.code) ||
                                    ((head[0].toInt() and 0xFF) == 0xFF && (head[1].toInt() and 0xE0) == 0xE0)
                        }
                        else -> true
                    }
                    if (!ok) {
                        Log.w(TAG_BPC, "Магия не совпала: $name @ $off")
                    }
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG_BPC, "debugCheckSignatures: ${t.message}")
        }
    }
}
