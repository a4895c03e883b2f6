/*
 * Splits a collision archive of back-to-back entries into named records and checks each record's
 * binary body against its format tag. It can also find such an archive inside an outer chunked
 * file, or write each record to its own file. index walks the entry headers and returns Locations;
 * records and split run validate on each entry before copying it, while opaqueRecords copies
 * without checks. validate reads the body little-endian, and validateSpan keeps each of its reads
 * between the body start and the entry end. A failed check throws IllegalArgumentException from
 * require.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

object CustomCollisions {
    /**
     * offset and length cover the whole entry, header included, so a Record's bytes start with the
     * format tag.
     */
    data class Location(val name: String, val format: String, val offset: Int, val length: Int) {
        fun read(bytes: ByteArray) = Record(name, bytes.copyOfRange(offset, offset + length))
    }

    data class Record(val name: String, val bytes: ByteArray)

    /**
     * Entries are checked one at a time inside map, and one bad entry makes the whole call throw,
     * so no partial list is returned.
     */
    fun records(bytes: ByteArray): List<Record> {
        return index(bytes).map {
            validate(bytes, it.offset, it.offset + it.length, it.format)
            it.read(bytes)
        }
    }

    /**
     * Uses the same header rules as records but copies bodies unchecked, so tags outside
     * validate's four formats pass.
     */
    fun opaqueRecords(bytes: ByteArray) = index(bytes).map { it.read(bytes) }

    // Each entry: 4-byte format tag, 4-byte size, 22-byte zero-padded name, then the body.
    fun index(bytes: ByteArray): List<Location> {
        // Input must be 1 byte to 128 MiB (134,217,728 bytes), so empty input throws instead of
        // giving an empty list.
        require(bytes.size in 1..128.mib)
        val result = mutableListOf<Location>()
        var offset = 0
        while (offset < bytes.size) {
            require(bytes.size - offset >= 32) { "Обрезанная коллизия" }
            val format = String(bytes, offset, 4, Charsets.US_ASCII)
            require(format.all { it in 'A'..'Z' || it in '0'..'9' }) { "Неверный заголовок коллизии" }
            // The size field leaves out the tag and itself, hence the +8. It stays a Long so a
            // size near 4 GiB cannot wrap; a field of 24 gives 32, an entry that is only a header.
            val length = readUInt32(bytes, offset + 4) + 8
            require(length in 32..(bytes.size - offset).toLong()) { "Неверный размер коллизии" }
            val name = String(bytes, offset + 8, 22, Charsets.US_ASCII)
                .substringBefore('\u0000').lowercase()
            // The name is cut at the first NUL and lowercased before the check, so upper-case
            // bytes pass and names that differ only in case become equal.
            require(name.matches(Regex("[a-z0-9_.-]{1,22}"))) { "Неверное имя коллизии" }
            result += Location(name, format, offset, length.toInt())
            offset += length.toInt()
            // Checked after adding, so at most 10,000 entries are accepted.
            require(result.size <= 10_000)
        }
        return result
    }

    /**
     * Needs an outer chunk of type 16 whose first 12 bytes hold type, size and four unread bytes.
     * It searches type-3 chunks for a child of type 0x253F2FA and returns records of the first one
     * found, or an empty list.
     */
    fun embedded(bytes: ByteArray): List<Record> {
        if (bytes.size < 12 || readUInt32(bytes, 0) != 16L) return emptyList()
        val end = 12 + readUInt32(bytes, 4)
        require(end <= bytes.size)
        var offset = 12
        while (offset + 12 <= end) {
            val size = readUInt32(bytes, offset + 4)
            // Keeps each chunk inside the outer one, so the reads that follow stay in bounds.
            require(offset + 12 + size <= end)
            if (readUInt32(bytes, offset) == 3L) {
                var child = offset + 12
                while (child + 12 <= offset + 12 + size) {
                    val childSize = readUInt32(bytes, child + 4)
                    require(child + 12 + childSize <= offset + 12 + size)
                    if (readUInt32(bytes, child) == 0x253F2FAL) {
                        return records(bytes.copyOfRange(child + 12, child + 12 + childSize.toInt()))
                    }
                    child += childSize.toInt() + 12
                }
            }
            offset += size.toInt() + 12
        }
        return emptyList()
    }

    /**
     * Names that repeat overwrite both the map key and the file, so the last record wins; each
     * file holds the full entry with its header.
     */
    fun split(file: File, directory: File): Map<String, File> {
        return records(file.readBytes()).associate { record ->
            "customcol_${record.name}.cls" to File(directory, "customcol_${record.name}.cls")
                .also { it.writeBytes(record.bytes) }
        }
    }

    private fun validate(bytes: ByteArray, offset: Int, end: Int, format: String) {
        require(format in setOf("COLL", "CLSF", "COL3", "CLST")) { "Неизвестный формат коллизии: $format" }
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The body starts after the 32-byte header, and its first 10 floats must be finite, so it
        // needs at least 40 bytes.
        val body = offset + 32
        validateFinite(body, end, buffer, body, 10)
        val floatField = when (format) {
            "COLL" -> 0
            "CLST" -> 12
            else -> 36
        }
        require(buffer.getFloat(body + floatField) >= 0f)
        if (format == "COLL" || format == "CLSF") {
            var position = body + 40
            // Reads a count word, skips the 4-byte header and returns the section start with its count.
            fun section(stride: Int, maximum: Int = Short.MAX_VALUE.toInt()): Pair<Int, Int> {
                val count = validateWord(buffer, body, end, position)
                require(count <= maximum)
                position += 4
                validateSpan(body, end, position, count, stride)
                val first = position
                position += count * stride
                return first to count
            }
            // Order matters because each section call moves the shared position. Spheres are 20
            // bytes with 4 floats checked, the 24-byte section is capped at 127 and left
            // unchecked, and boxes are 28 bytes with 6 floats.
            val spheres = section(20)
            for (index in 0 until spheres.second) validateFinite(body, end, buffer, spheres.first + index * 20, 4)
            section(24, 127)
            val boxes = section(28)
            for (index in 0 until boxes.second) validateFinite(body, end, buffer, boxes.first + index * 28, 6)
            val vertices = section(12)
            validateFinite(body, end, buffer, vertices.first, vertices.second * 3)
            val faces = section(16)
            for (index in 0 until faces.second) for (corner in 0 until 3) {
                // Each face's first three ints must index the vertex section, so an empty vertex
                // section rejects any face.
                require(validateNumber(buffer, body, end, faces.first + index * 16 + corner * 4) < vertices.second)
            }
            // Any trailing bytes rejected.
            require(position == end)
            return
        }
        // COL3 and CLST use an 88-byte fixed header holding counts at 40..45 and offsets from 52.
        validateSpan(body, end, body, 88, 1)
        val sphereCount = validateWord(buffer, body, end, body + 40)
        val boxCount = validateWord(buffer, body, end, body + 42)
        val faceCount = validateWord(buffer, body, end, body + 44)
        require(sphereCount <= Short.MAX_VALUE && boxCount <= Short.MAX_VALUE && faceCount <= Short.MAX_VALUE)
        val spheres = validateOffset(body, end, buffer, 52, sphereCount, 20)
        val boxes = validateOffset(body, end, buffer, 56, boxCount, 28)
        val faces = validateOffset(body, end, buffer, 68, faceCount, 8)
        repeat(sphereCount) { validateFinite(body, end, buffer, spheres + it * 20, 4) }
        repeat(boxCount) { validateFinite(body, end, buffer, boxes + it * 28, 6) }
        var maxVertex = 0
        // Faces are 8 bytes with three 16-bit vertex indices; the largest index sets the size of
        // the vertex array.
        repeat(faceCount) { face -> repeat(3) { corner ->
            maxVertex = maxOf(maxVertex, validateWord(buffer, body, end, faces + face * 8 + corner * 2))
        } }
        if (faceCount > 0) {
            require(maxVertex > 0)
            // Vertex entries are 6 bytes; a largest index of 5 needs 6 entries, or 36 bytes.
            validateOffset(body, end, buffer, 64, maxVertex + 1, 6)
        }
        // When bit value 8 at body+48 is set and the raw face offset is nonzero, face groups sit
        // just before the faces, with their count in the 4 bytes ahead of them.
        if (validateNumber(buffer, body, end, body + 48) and 8 != 0 &&
            validateNumber(buffer, body, end, body + 68) != 0) {
            require(faces >= body + 92)
            val groups = validateNumber(buffer, body, end, faces - 4)
            // Groups must fit between the header end and that count word; 60 bytes there allow 2
            // groups of 28.
            require(groups <= Short.MAX_VALUE && groups <= (faces - 4 - body - 88) / 28)
            val groupStart = faces - 4 - groups * 28
            repeat(groups) {
                validateFinite(body, end, buffer, groupStart + it * 28, 6)
                // The 16-bit face range at +24 and +26 must satisfy first <= last < faceCount.
                require(validateWord(buffer, body, end, groupStart + it * 28 + 24) <=
                    validateWord(buffer, body, end, groupStart + it * 28 + 26) &&
                    validateWord(buffer, body, end, groupStart + it * 28 + 26) < faceCount)
            }
        }
    }

    private fun validateSpan(body: Int, end: Int, position: Int, count: Int, stride: Int) {
        // Dividing instead of computing count * stride avoids Int overflow; 50 bytes left with
        // stride 12 allows up to 4.
        require(position >= body && position <= end && count >= 0 && count <= (end - position) / stride) {
            "Обрезанные данные коллизии"
        }
    }

    private fun validateWord(buffer: ByteBuffer, body: Int, end: Int, position: Int): Int {
        validateSpan(body, end, position, 1, 2)
        return buffer.getShort(position).toInt() and 0xFFFF
    }

    private fun validateNumber(buffer: ByteBuffer, body: Int, end: Int, position: Int): Int {
        validateSpan(body, end, position, 1, 4)
        // Rejects words with the top bit set.
        return buffer.getInt(position).also { require(it >= 0) }
    }

    private fun validateFinite(body: Int, end: Int, buffer: ByteBuffer, offset: Int, count: Int) {
        validateSpan(body, end, offset, count, 4)
        repeat(count) {
            val value = buffer.getFloat(offset + it * 4)
            require(!value.isInfinite() && !value.isNaN() && abs(value) <= 1_000_000f)
        }
    }

    private fun validateOffset(body: Int, end: Int, buffer: ByteBuffer, field: Int, count: Int, stride: Int): Int {
        // A zero count returns 0 without reading the field.
        if (count == 0) return 0
        val offset = validateNumber(buffer, body, end, body + field)
        // The stored offset counts from 28 bytes before body, so 116 maps to body+88, just past
        // the header, and the upper bound maps to end.
        require(offset in 116..(end - body + 28))
        val position = body + offset - 28
        validateSpan(body, end, position, count, stride)
        return position
    }

    private fun readUInt32(bytes: ByteArray, offset: Int): Long =
        ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFF_FFFFL

    private val Int.mib get() = this * 1024 * 1024
}
