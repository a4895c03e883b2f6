/*
 * Converts game textures between BTX and PNG without platform image codecs. Reading runs
 * decodeBtx, then encodePng; writing runs decodePng, then pngToBtx, so Image, carrying width,
 * height and RGBA bytes, is where the two directions meet. The KTX header offsets that the reader
 * uses are the ones the writer lays down, and a BTX is accepted with or without its leading flag
 * word.
 */
package com.norvavex.bronline.neizzir.converter

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * BTX <-> PNG. A BTX texture is a 4-byte little-endian flag word followed by a KTX 1.1
 * container. Uncompressed RGBA8 levels are read here; compressed ones (ASTC, ETC2) go through
 * [NativeDecoder]. Textures are written back as uncompressed RGBA8 with the template's flag word.
 * PNG is coded here so that the pixels are the same wherever it runs.
 */
object BtxPngConverter {
    class Image(val width: Int, val height: Int, val rgba: ByteArray)

    private val ktxMagic = byteArrayOf(0xAB.toByte(), 0x4B, 0x54, 0x58, 0x20, 0x31, 0x31, 0xBB.toByte(), 0x0D, 0x0A, 0x1A, 0x0A)
    private val pngMagic = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    private const val GL_UNSIGNED_BYTE = 0x1401
    private const val GL_RGBA = 0x1908
    private const val GL_RGBA8 = 0x8058

    fun btxToPng(btx: ByteArray): ByteArray = encodePng(decodeBtx(btx))

    /** Stock textures from the game cache are plain BTX as well. */
    fun stockBtxToPng(btx: ByteArray): ByteArray = btxToPng(btx)

    fun pngToBtx(png: ByteArray, template: ByteArray? = null): ByteArray {
        val image = decodePng(png)
        // The template's flag word is reused only if it has one; a template shorter than 4 bytes,
        // or one starting with the bare KTX identifier, gives flags 0.
        val flags = template?.takeIf { it.size >= 4 && !startsWith(it, ktxMagic, 0) }
            ?.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).getInt(0) } ?: 0
        // 4 flag bytes, plus a 64-byte header, plus a 4-byte image size, plus the pixels; a 2x2
        // image gives 72 + 16 = 88 bytes.
        val buffer = ByteBuffer.allocate(4 + 64 + 4 + image.rgba.size).order(ByteOrder.LITTLE_ENDIAN)
        // Header fields follow KTX 1.1 order: endianness word, glType, glTypeSize 1, the three
        // format fields, width, height, depth 0, array elements 0, faces 1, mip levels 1 and no
        // key/value data, then one level's size and bytes.
        buffer.putInt(flags).put(ktxMagic).putInt(0x04030201)
            .putInt(GL_UNSIGNED_BYTE).putInt(1).putInt(GL_RGBA).putInt(GL_RGBA8).putInt(GL_RGBA)
            .putInt(image.width).putInt(image.height).putInt(0).putInt(0).putInt(1).putInt(1).putInt(0)
            .putInt(image.rgba.size).put(image.rgba)
        return buffer.array()
    }

    fun decodeBtx(btx: ByteArray): Image {
        // The identifier at offset 4 means a flag word comes first; at offset 0 the data is a bare
        // KTX file.
        val start = when {
            startsWith(btx, ktxMagic, 4) -> 4
            startsWith(btx, ktxMagic, 0) -> 0
            else -> throw IllegalArgumentException("Не BTX текстура")
        }
        // getInt with an index counts from the start of btx, not from the wrapped window, which is
        // why every offset adds start.
        val header = ByteBuffer.wrap(btx, start, btx.size - start).order(ByteOrder.LITTLE_ENDIAN)
        val glType = header.getInt(start + 16)
        val glFormat = header.getInt(start + 24)
        val width = header.getInt(start + 36)
        val height = header.getInt(start + 40)
        val keyValueBytes = header.getInt(start + 60)
        require(width in 1..8192 && height in 1..8192) { "Неверный размер текстуры" }
        // The pixels follow the 64-byte header, the key/value block and the 4-byte size of the
        // first level.
        val dataStart = start + 64 + keyValueBytes + 4
        // Only uncompressed RGBA bytes of the first level are copied here; any other type or
        // format is handed whole to NativeDecoder.
        val rgba = if (glType == GL_UNSIGNED_BYTE && glFormat == GL_RGBA) {
            require(btx.size >= dataStart + width * height * 4) { "Текстура обрезана" }
            btx.copyOfRange(dataStart, dataStart + width * height * 4)
        } else {
            NativeDecoder.decodeWithFallback(btx) ?: throw IllegalStateException("Не удалось декодировать BTX")
        }
        return Image(width, height, rgba)
    }

    fun encodePng(image: Image): ByteArray {
        val raw = ByteArrayOutputStream()
        for (y in 0 until image.height) {
            // Every row is written with filter type 0, so the scanline stream is just the pixels
            // with a zero byte in front of each row.
            raw.write(0)
            raw.write(image.rgba, y * image.width * 4, image.width * 4)
        }
        val deflater = Deflater()
        deflater.setInput(raw.toByteArray()); deflater.finish()
        val compressed = ByteArrayOutputStream()
        val chunk = ByteArray(65_536)
        while (!deflater.finished()) compressed.write(chunk, 0, deflater.deflate(chunk))
        deflater.end()
        val out = ByteArrayOutputStream()
        out.write(pngMagic)
        val ihdr = ByteBuffer.allocate(13).putInt(image.width).putInt(image.height)
            .put(8).put(6).put(0).put(0).put(0).array()
        writeChunk(out, "IHDR", ihdr)
        writeChunk(out, "IDAT", compressed.toByteArray())
        writeChunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** 8-bit, non-interlaced PNGs of any colour type. */
    fun decodePng(png: ByteArray): Image {
        require(startsWith(png, pngMagic, 0)) { "Не PNG файл" }
        val buffer = ByteBuffer.wrap(png)
        buffer.position(8)
        var width = 0; var height = 0; var colorType = 0
        var palette = ByteArray(0); var alpha = ByteArray(0)
        val idat = ByteArrayOutputStream()
        // Each chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC, hence the
        // 12-byte minimum. CRCs are skipped unread, unknown chunk types are passed over, and IDAT
        // data is joined in order.
        while (buffer.remaining() >= 12) {
            val length = buffer.getInt()
            val type = String(png, buffer.position(), 4, Charsets.US_ASCII)
            val data = png.copyOfRange(buffer.position() + 4, buffer.position() + 4 + length)
            buffer.position(buffer.position() + 4 + length + 4)
            when (type) {
                "IHDR" -> {
                    val h = ByteBuffer.wrap(data)
                    width = h.getInt(); height = h.getInt()
                    // Bit depth must be 8 and interlace method 0, so other depths and Adam7 images
                    // are rejected.
                    require(data[8].toInt() == 8 && data[12].toInt() == 0) { "Поддерживаются только 8-битные PNG" }
                    colorType = data[9].toInt()
                }
                "PLTE" -> palette = data
                "tRNS" -> alpha = data
                "IDAT" -> idat.write(data)
                "IEND" -> break
            }
        }
        require(width in 1..8192 && height in 1..8192) { "Неверный размер PNG" }
        // Bytes per pixel for each colour type: grey 1, RGB 3, palette index 1, grey with alpha 2,
        // RGBA 4. With 8-bit samples this is also the filters' pixel step.
        val channels = when (colorType) { 0 -> 1; 2 -> 3; 3 -> 1; 4 -> 2; 6 -> 4; else -> error("Неверный PNG") }
        val stride = width * channels
        // One filter byte comes before each row, so a 10-pixel RGB image of 4 rows needs (30 + 1)
        // * 4 = 124 bytes.
        val raw = ByteArray((stride + 1) * height)
        Inflater().run {
            setInput(idat.toByteArray())
            var read = 0
            while (read < raw.size && !finished()) {
                val n = inflate(raw, read, raw.size - read)
                // No output with the input used up means the data ended early; the size check
                // below then rejects it.
                if (n == 0 && (needsInput() || needsDictionary())) break
                read += n
            }
            end()
            require(read == raw.size) { "PNG обрезан" }
        }
        val pixels = ByteArray(stride * height)
        for (y in 0 until height) {
            val filter = raw[y * (stride + 1)].toInt()
            for (x in 0 until stride) {
                val value = raw[y * (stride + 1) + 1 + x].toInt() and 255
                // a, b and c are the left, above and upper-left bytes of the image rebuilt so far,
                // and are 0 outside it.
                val a = if (x >= channels) pixels[y * stride + x - channels].toInt() and 255 else 0
                val b = if (y > 0) pixels[(y - 1) * stride + x].toInt() and 255 else 0
                val c = if (x >= channels && y > 0) pixels[(y - 1) * stride + x - channels].toInt() and 255 else 0
                val predicted = when (filter) {
                    0 -> 0; 1 -> a; 2 -> b; 3 -> (a + b) / 2
                    // Paeth picks the neighbour nearest to a + b - c: with a = 10, b = 20 and c =
                    // 12, p is 18 and the distances 8, 2 and 6 select b.
                    4 -> { val p = a + b - c; val pa = Math.abs(p - a); val pb = Math.abs(p - b); val pc = Math.abs(p - c)
                        if (pa <= pb && pa <= pc) a else if (pb <= pc) b else c }
                    else -> error("Неверный PNG")
                }
                pixels[y * stride + x] = (value + predicted).toByte()
            }
        }
        val rgba = ByteArray(width * height * 4)
        for (i in 0 until width * height) {
            val o = i * 4; val p = i * channels
            when (colorType) {
                6 -> System.arraycopy(pixels, p, rgba, o, 4)
                // -1 as a byte is 255, a fully opaque alpha.
                2 -> { System.arraycopy(pixels, p, rgba, o, 3); rgba[o + 3] = -1 }
                0, 4 -> { rgba[o] = pixels[p]; rgba[o + 1] = pixels[p]; rgba[o + 2] = pixels[p]
                    rgba[o + 3] = if (colorType == 4) pixels[p + 1] else -1 }
                3 -> { val index = pixels[p].toInt() and 255
                    System.arraycopy(palette, index * 3, rgba, o, 3)
                    // tRNS may be shorter than the palette; indices past its end stay opaque.
                    rgba[o + 3] = if (index < alpha.size) alpha[index] else -1 }
            }
        }
        return Image(width, height, rgba)
    }

    private fun writeChunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        out.write(ByteBuffer.allocate(4).putInt(data.size).array())
        out.write(typeBytes); out.write(data)
        val crc = CRC32().apply { update(typeBytes); update(data) }
        out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }

    private fun startsWith(data: ByteArray, prefix: ByteArray, offset: Int) =
        data.size >= offset + prefix.size && prefix.indices.all { data[offset + it] == prefix[it] }
}
