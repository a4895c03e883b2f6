package com.norvavex.bronline.neizzir.fragments.handling

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlin.text.Charsets

/**
 * Stock data files read from the bundled common.bpc archive.
 *
 * The archive is either a plain ZIP or a ZIP masked with
 * `raw[i] ^ KEY[i % KEY.length]`.
 */
class HandlingStock(
    val handling: ByteArray,
    val vehiclesIde: ByteArray?,
) {

    companion object {
        private const val HANDLING = "data/handling.cfg"
        private const val VEHICLES = "data/vehicles.ide"

        // Upper bound for one extracted entry; protects the heap from a corrupted file.
        private const val MAX_BYTES = 4 shl 20

        // XOR mask key of the archive.
        private val MASK_KEY = "1cK1a5UF2tU8*G2lW#&%".toByteArray(Charsets.US_ASCII)

        fun read(archive: InputStream): HandlingStock {
            val files = readEntries(archive, setOf(HANDLING, VEHICLES))
            // handling.cfg is required; vehicles.ide may be absent and becomes null.
            return HandlingStock(
                handling = files[HANDLING] ?: throw IOException("Нет $HANDLING в common.bpc"),
                vehiclesIde = files[VEHICLES],
            )
        }

        /**
         * Pulls the entries named in [names] out of the archive. Entry names are compared
         * lowercased and with '/' as separator.
         *
         * A plain ZIP is recognised by its leading "PK"; anything else is unmasked with
         * the XOR key before it is read as a ZIP.
         */
        fun readEntries(archive: InputStream, names: Set<String>): Map<String, ByteArray> {
            // mark(4) lets the signature sniff be rewound, so ZipInputStream still starts at byte
            // 0.
            val buffered = BufferedInputStream(archive).apply { mark(4) }
            val head = ByteArray(4)
            // A short read, including one from a stream under 4 bytes, makes the archive count as
            // masked.
            val read = buffered.read(head)
            buffered.reset()

            val plain = read == 4 && head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte()
            val source = if (plain) buffered else XorInputStream(buffered, MASK_KEY)

            val found = HashMap<String, ByteArray>()
            source.let(::ZipInputStream).use { zip ->
                while (found.size < names.size) {
                    val entry = zip.nextEntry ?: break
                    if (entry.isDirectory) continue
                    val name = entry.name.replace('\\', '/').lowercase()
                    // With duplicate entries, the first one wins.
                    if (name in names && name !in found) found[name] = zip.readLimited()
                }
            }
            return found
        }

        private fun java.io.InputStream.readLimited(): ByteArray {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(16 shl 10)
            while (true) {
                val n = read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
                // Fails as soon as the total passes 4 MiB (4194304 bytes), checked after each
                // chunk of up to 16 KiB.
                if (out.size() > MAX_BYTES) throw IOException("Слишком большой файл в common.bpc")
            }
            return out.toByteArray()
        }
    }

    /** `raw[i] ^= key[i % key.length]`. The same function masks and unmasks. */
    private class XorInputStream(input: InputStream, private val key: ByteArray) :
        FilterInputStream(input) {

        private var offset = 0L

        override fun read(): Int {
            val value = super.read()
            if (value < 0) return value
            // offset counts bytes from the stream start. With a 20-byte key, byte 25 uses key[5].
            return value xor key[(offset++ % key.size).toInt()].toInt() and 0xFF
        }

        override fun read(buffer: ByteArray, start: Int, length: Int): Int {
            val n = super.read(buffer, start, length)
            // A result of -1 makes this loop empty and leaves offset unchanged.
            for (i in 0 until n) {
                buffer[start + i] = (buffer[start + i].toInt() xor
                    key[((offset + i) % key.size).toInt()].toInt()).toByte()
            }
            if (n > 0) offset += n
            return n
        }

        override fun skip(count: Long): Long {
            // Skipped bytes still advance offset, so later bytes stay aligned with the key.
            val skipped = super.skip(count)
            if (skipped > 0) offset += skipped
            return skipped
        }

        /**
         * reset would rewind the input but not offset, so marking is refused.
         */
        override fun markSupported(): Boolean = false
    }
}
