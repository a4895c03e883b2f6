/*
 * Rewrites texture names inside a RenderWare clump stream so that each material points at a short
 * alias, and also drops textures and material effects that have no replacement. rewriteUsed works
 * in two passes over the untouched input. The first pass scans geometries to find the material
 * chunks that triangles or bin meshes actually use. The second pass, walk, rebuilds the chunk tree
 * and rewrites only those materials; any name that could not be resolved is collected in
 * Result.missing. rewrite is a separate single pass that renames the first name string of every
 * texture through a total function.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Переписывает имена текстур в материалах RenderWare-модели (DFF).
 *
 * Длинные пути превращаются в стабильные короткие alias, которые
 * помещаются в строковый чанк текстуры (не длиннее 31 символа).
 */
object CustomModelMaterials {

    /**
     * With this 9-character prefix and 20 hex digits from alias, every alias is 29 characters
     * long, which passes the 31-character limit that texture() enforces.
     */
    const val PREFIX = "neiz_mat_"

    /**
     * bytes is the rebuilt stream. missing keeps the unresolved texture names in the order they
     * were first met, with duplicates dropped.
     */
    data class Result(
        val bytes: ByteArray,
        val missing: Set<String>
    )

    /**
     * Hashes "owner:texture" with SHA-256 and keeps the first 10 digest bytes as 20 lowercase hex
     * digits, so the same pair always yields the same alias.
     */
    fun alias(owner: String, texture: String): String {
        return "$PREFIX" + MessageDigest.getInstance("SHA-256")
            .digest("$owner:$texture".toByteArray())
            .take(10)
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * resolve supplies a replacement for required textures. optional, when it is given, is used
     * instead for the auxiliary MatFX maps; if it returns null there, the map is dropped silently
     * and is not reported.
     */
    fun rewriteUsed(
        bytes: ByteArray,
        optional: ((String) -> String?)? = null,
        resolve: (String) -> String?
    ): Result {
        require(bytes.size in 12..134_217_728)
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The root chunk must be type 16 and its size field must cover the whole array, so a clump
        // followed by trailing data is rejected.
        if (input.getInt(0) != 16 || input.getInt(4) != bytes.size - 12) {
            throw IllegalArgumentException("Повреждённая модель RenderWare")
        }

        // A chunk header as found in the input: offset is the position of the 12-byte header
        // (type, size, version) and start is where the body begins. Offsets always refer to the
        // original array, which lets both passes recognise the same material chunk.
        data class Part(
            val type: Int,
            val offset: Int,
            val size: Int,
            val version: Int
        ) {
            val start: Int get() = offset + 12
            val end: Int get() = start + size
        }

        // Shared by every parts call, including repeated parses of the same range, so the 400,000
        // cap limits total parsing work rather than the number of distinct chunks.
        var chunks = 0
        // Splits [start, end) into sibling chunks, requiring that each header and body fit before
        // the next chunk begins.
        fun parts(start: Int, end: Int): List<Part> {
            val result = ArrayList<Part>()
            var offset = start
            while (offset < end) {
                require(++chunks <= 400_000 &&
                    end - offset >= 12) { "Обрезанная структура модели" }
                val size = input.getInt(offset + 4)
                require(size in 0..end - offset - 12) { "Обрезанный блок модели" }
                result.add(Part(input.getInt(offset), offset, size, input.getInt(offset + 8)))
                offset += size + 12
            }
            return result
        }

        // Bounds-checked little-endian read that requires four bytes before end.
        fun word(at: Int, end: Int) = require(at >= 0 && at <= end - 4).let { input.getInt(at) }
        // Turns a packed library-version word into a comparable number. For example, 0x1803FFFF
        // gives ((0x600F and 0x3FF00) + 0x30000) or 0x03 = 0x36003, while an old-style value with
        // no high bits, such as 0x310, becomes 0x31000.
        fun version(value: Int): Int {
            return if ((value and 0xFFFF0000.toInt()) != 0) {
                (((value ushr 14) and 0x3FF00) + 0x30000) or ((value ushr 16) and 0x3F)
            } else {
                value shl 8
            }
        }

        // 26 — список геометрий внутри clump, 15 — геометрия
        val geometries = parts(12, bytes.size)
            .filter { it.type == 26 }
            .flatMap { parts(it.start, it.end) }
            .filter { it.type == 15 }
        // Only geometries that sit directly inside a geometry list (26) of the root are
        // considered.
        require(geometries.isNotEmpty()) { "В модели нет геометрии" }

        // Смещения чанков материалов, на которые ссылаются треугольники или меши
        val active = HashSet<Int>()
        for (geometry in geometries) {
            val geometryParts = parts(geometry.start, geometry.end)
            val struct = geometryParts.single { it.type == 1 }
            val flags = word(struct.start, struct.end)
            val triangles = word(struct.start + 4, struct.end)
            val vertices = word(struct.start + 8, struct.end)
            // Geometry with flag 0x01000000 is refused, because the triangle and bin-mesh layouts
            // read below would not apply to it.
            require(
                flags and 0x01000000 == 0 &&
                    triangles in 0..2_000_000 &&
                    vertices in 1..1_000_000
            ) { "Неподдерживаемая геометрия материалов" }
            // An explicit count in bits 16–23 takes precedence. Otherwise flag 0x80 means two UV
            // sets and flag 4 means one.
            val uvSets = flags.ushr(16).and(0xFF).takeIf { it != 0 }
                ?: when {
                    flags and 0x80 != 0 -> 2
                    flags and 4 != 0 -> 1
                    else -> 0
                }
            require(uvSets <= 8)
            // Finds where the triangle array starts. For version 0x34000 or later with flag 8 set,
            // one UV set and 100 vertices, it starts at struct.start + 16 + 400 + 800 =
            // struct.start + 1216.
            val data = struct.start +
                (if (version(geometry.version) < 0x34000) 28 else 16) +
                (if (flags and 8 != 0) vertices * 4 else 0) +
                uvSets * vertices * 8
            // Computed in Long so that a huge triangle count cannot overflow past the bounds
            // check.
            require(data >= struct.start && triangles.toLong() * 8 <= struct.end.toLong() - data)
            val geometryMaterials = HashSet<Int>()
            repeat(triangles) {
                // Each triangle takes 8 bytes, and its unsigned 16-bit material index sits at byte
                // 4.
                geometryMaterials.add(input.getShort(data + it * 8 + 4).toInt() and 0xFFFF)
            }
            // 0x50E — Bin Mesh PLG: материалы, которые используют меши
            geometryParts
                .filter { it.type == 3 }
                .forEach { extension ->
                    parts(extension.start, extension.end)
                        .filter { it.type == 0x050E }
                        .forEach { mesh ->
                            val count = word(mesh.start + 4, mesh.end)
                            require(count in 0..4096)
                            // The mesh count is at byte 4 of the extension body. Each mesh entry
                            // then holds an index count, a material index and index-count
                            // four-byte indices, beginning after a 12-byte header.
                            var at = mesh.start + 12
                            repeat(count) {
                                val indices = word(at, mesh.end)
                                val material = word(at + 4, mesh.end)
                                val consumed = indices.toLong() * 4L
                                require(indices >= 0 && consumed <= mesh.end.toLong() - at - 8)
                                // Meshes with no indices do not mark their material as used.
                                if (indices > 0) geometryMaterials.add(material)
                                at += indices * 4 + 8
                            }
                            // The mesh entries must fill the body exactly, so any trailing bytes
                            // count as corruption.
                            require(at == mesh.end)
                        }
                }

            val materialList = geometryParts.single { it.type == 8 }
            val children = parts(materialList.start, materialList.end)
            val refStruct = children.single { it.type == 1 }
            val refCount = word(refStruct.start, refStruct.end)
            // The struct holds the count followed by exactly that many four-byte references.
            require(refCount in 0..4096 && refStruct.size == 4 + refCount * 4)
            val materialChunks = children.filter { it.type == 7 }
            // Ссылка -1 объявляет следующий материал, иначе повторяет уже объявленный
            val mapping = IntArray(refCount)
            var materialIndex = 0
            // Maps each material index to the offset of its material chunk. For example, refs [-1,
            // -1, 0] give chunks [A, B, A].
            repeat(refCount) { ordinal ->
                val ref = word(refStruct.start + 4 + ordinal * 4, refStruct.end)
                mapping[ordinal] = if (ref == -1) {
                    require(materialIndex < materialChunks.size)
                    materialChunks[materialIndex++].offset
                } else {
                    require(ref in 0 until ordinal)
                    mapping[ref]
                }
            }
            // Every declared material chunk must be consumed, and every used index must be in
            // range before mapping is read.
            require(materialIndex == materialChunks.size && geometryMaterials.all { it in 0 until refCount })
            // active collects chunk offsets, so a material chunk shared through references is
            // marked once.
            geometryMaterials.forEach { active.add(mapping[it]) }
        }

        // Filled during walk by texture lookups that fail in active materials and in MatFX data.
        val missing = LinkedHashSet<String>()

        // Re-emits a chunk with its original type and version but a size computed from the new
        // body.
        fun chunk(part: Part, body: ByteArray): ByteArray {
            return ByteBuffer.allocate(12 + body.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(part.type)
                .putInt(body.size)
                .putInt(part.version)
                .put(body)
                .array()
        }

        fun raw(part: Part): ByteArray = bytes.copyOfRange(part.start, part.end)

        // Возвращает новое тело текстуры либо имя, для которого не нашлось замены
        fun texture(part: Part, resolver: (String) -> String? = resolve): Pair<ByteArray?, String?> {
            // Only the first string child (type 2) is treated as the texture name. Later strings,
            // such as a mask name, are copied unchanged.
            val children = parts(part.start, part.end)
            val name = children.first { it.type == 2 }
            val source = String(bytes, name.start, name.size, Charsets.US_ASCII)
                .substringBefore('\u0000')
                .lowercase()
                .removeSuffix(".btx")
            // An empty name leaves the texture unchanged and is not reported as missing.
            if (source.isEmpty()) return raw(part) to null
            // A null from the resolver returns the cleaned name so that callers can report it.
            val alias = resolver(source) ?: return null to source
            require(alias.length in 1..31 && Regex("""[a-z0-9_.-]+""").matches(alias))
            // Pads to the next multiple of four while always leaving at least one NUL byte: 29
            // characters give 32 bytes, and 28 characters also give 32.
            val encoded = ByteArray((alias.length + 4) / 4 * 4).also { result ->
                alias.toByteArray(Charsets.US_ASCII).copyInto(result)
            }
            // Rebuilds the children in their original order and swaps only the name chunk's body.
            return children.fold(ByteArrayOutputStream()) { output, child ->
                output.apply { write(chunk(child, if (child.offset == name.offset) encoded else raw(child))) }
            }.toByteArray() to null
        }

        // Copies one MatFX body while rewriting its texture chunks. The returned flag is true when
        // a required texture had no replacement, and walk then disables the material.
        fun effects(part: Part): Pair<ByteArray, Boolean> {
            val output = ByteArrayOutputStream()
            var cursor = part.start
            var changed = false

            // Every field read through value or string is echoed into output, so fields that are
            // not rewritten are preserved byte for byte.
            fun copy(count: Int) {
                require(count >= 0 && count <= part.end - cursor)
                output.write(bytes, cursor, count)
                cursor += count
            }

            fun value(): Int {
                val result = word(cursor, part.end)
                copy(4)
                return result
            }

            fun string() {
                val length = value()
                require(length in 0..4096)
                copy(length)
            }

            // Reads a count, copies it into output, and requires it to be in 0..4096.
            fun mapCount(): Int = value().also { require(it in 0..4096) }

            // Parses a type-6 chunk in place. An unresolved texture is still written raw, but it
            // marks the material for disabling.
            fun mappedTexture() {
                require(word(cursor, part.end) == 6 && part.end - cursor >= 12)
                val size = word(cursor + 4, part.end)
                require(size >= 0 && size <= part.end - cursor - 12)
                val texture = Part(6, cursor, size, word(cursor + 8, part.end))
                val (rewritten, name) = texture(texture)
                if (rewritten == null) {
                    changed = true
                    name?.let { missing.add(it) }
                }
                output.write(chunk(texture, rewritten ?: raw(texture)))
                cursor = texture.end
            }

            // start points at the entry's name length, so bytes from start up to the texture
            // header can be copied raw later.
            data class Entry(val key: String, val start: Int, val texture: Part)

            val type = value()
            when (type) {
                2 -> {
                    // Effect type 2 repeats its type, then carries a 4-byte word, a 0/1 flag and a
                    // 0/1 texture-presence flag.
                    require(value() == 2)
                    copy(4)
                    require(value() in 0..1)
                    val hasTexture = value()
                    require(hasTexture in 0..1)
                    if (hasTexture == 1) {
                        mappedTexture()
                    }
                }
                10 -> {
                    require(value() == 10)
                    // Type 10 holds two maps of named textures, then five lists of
                    // name-plus-floats records, a list of string pairs and a list of
                    // string-and-word pairs.
                    repeat(2) { map ->
                        // Число записей не копируется: вместо него пишется число сохранённых
                        val count = word(cursor, part.end)
                        cursor += 4
                        require(count in 0..4096)
                        val entries = ArrayList<Entry>()
                        repeat(count) {
                            val start = cursor
                            val length = word(cursor, part.end)
                            cursor += 4
                            require(length in 0..4096 && length <= part.end - cursor)
                            val name = String(bytes, cursor, length, Charsets.US_ASCII).trimEnd('\u0000')
                            cursor += length
                            require(word(cursor, part.end) == 6 && part.end - cursor >= 12)
                            val size = word(cursor + 4, part.end)
                            require(size >= 0 && size <= part.end - cursor - 12)
                            val texture = Part(6, cursor, size, word(cursor + 8, part.end))
                            cursor = texture.end
                            entries.add(Entry(name, start, texture))
                        }
                        // In the first map, albedoTex counts as auxiliary only when a diffuseTex
                        // entry also exists.
                        val useful = map == 0 && entries.any { it.key == "diffuseTex" }
                        val buffer = ByteArrayOutputStream()
                        var total = 0
                        for (entry in entries) {
                            // Вспомогательные карты без замены просто выбрасываются
                            val auxiliary = entry.key in setOf(
                                "aoTex",
                                "metalnessTex",
                                "normalsTex",
                                "reflectanceTex",
                                "roughnessTex"
                            ) || (useful && entry.key == "albedoTex")
                            // Auxiliary maps use optional when it is present; every other entry
                            // uses resolve.
                            val (modified, name) = texture(
                                entry.texture,
                                if (auxiliary && optional != null) optional else resolve
                            )
                            // An auxiliary map with no replacement is left out, which is why the
                            // count written afterwards is total and not the original count.
                            if (modified == null && auxiliary) continue
                            if (modified == null) {
                                changed = true
                                name?.let { missing.add(it) }
                            }
                            // Copies the entry's length and name bytes, then the rebuilt texture
                            // chunk.
                            buffer.write(bytes, entry.start, entry.texture.offset - entry.start)
                            buffer.write(chunk(entry.texture, modified ?: raw(entry.texture)))
                            total++
                        }
                        // The count is written before the kept entries, which were buffered so
                        // that total is known first.
                        output.write(
                            ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(total).array()
                        )
                        output.write(buffer.toByteArray())
                    }
                    // Each record here is a string followed by floats × 4 bytes of data, for
                    // floats in 1, 2, 3, 4 and 16.
                    for (floats in listOf(1, 2, 3, 4, 16)) {
                        repeat(mapCount()) {
                            string()
                            copy(floats * 4)
                        }
                    }
                    repeat(mapCount()) { string(); string() }
                    repeat(mapCount()) { string(); value() }
                }
                else -> throw IllegalStateException("Неподдерживаемый материал MatFX: $type")
            }
            // A trailing zero word must follow, and it must end the body exactly.
            require(value() == 0 && cursor == part.end) { "Повреждённый материал MatFX" }
            return output.toByteArray() to changed
        }

        // Rebuilds a range of chunks, descending into container types and rewriting material
        // chunks (7). Nesting is capped at 32 levels.
        fun walk(start: Int, end: Int, depth: Int): ByteArray {
            require(depth <= 32)
            val output = ByteArrayOutputStream()
            for (part in parts(start, end)) {
                val data = if (part.type == 7) {
                    val fields = parts(part.start, part.end)
                    val overrides = HashMap<Int, ByteArray>()
                    // Материал без замены текстуры отключается: текстура и MatFX убираются
                    var disable = part.offset !in active
                    // A material that is not active is disabled without lookups, so its textures
                    // never reach missing.
                    for (texture in fields.filter { it.type == 6 }) {
                        if (part.offset in active) {
                            val (rewritten, absent) = texture(texture)
                            if (rewritten == null) {
                                disable = true
                                // An empty name cannot reach here because texture() returns raw
                                // bytes for it, so the isNotEmpty check never filters anything
                                // out.
                                absent?.takeIf { it.isNotEmpty() }?.let { missing.add(it) }
                                continue
                            }
                            overrides[texture.offset] = rewritten
                        }
                    }
                    if (part.offset in active) {
                        // MatFX (0x120) inside material extensions is rewritten. All other
                        // extension children are copied raw.
                        for (extension in fields.filter { it.type == 3 }) {
                            overrides[extension.offset] = parts(extension.start, extension.end)
                                .fold(ByteArrayOutputStream()) { nested, item ->
                                    nested.apply {
                                        val rewritten = if (item.type == 0x120) {
                                            val result = effects(item)
                                            // An unresolved MatFX texture disables the whole
                                            // material, just as a failed direct texture does.
                                            if (result.second) disable = true
                                            result.first
                                        } else {
                                            raw(item)
                                        }
                                        write(chunk(item, rewritten))
                                    }
                                }.toByteArray()
                        }
                    }
                    // Assembly waits until all lookups are done, because disable can still change
                    // while the extensions are processed.
                    fields.fold(ByteArrayOutputStream()) { result, child ->
                        result.apply {
                            if (!disable || child.type != 6) {
                                var body = overrides[child.offset] ?: raw(child)
                                // For a disabled material, the word at byte 12 of the struct body
                                // is zeroed, and its texture chunks are left out.
                                if (disable && child.type == 1) {
                                    require(body.size >= 16)
                                    body = body.copyOf()
                                    ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).putInt(12, 0)
                                }
                                // A disabled material rebuilds its extensions from the raw input
                                // without 0x120, so the rewritten MatFX stored in overrides is
                                // ignored.
                                if (disable && child.type == 3) {
                                    body = parts(child.start, child.end)
                                        .filter { it.type != 0x120 }
                                        .fold(ByteArrayOutputStream()) { filtered, item ->
                                            filtered.apply { write(chunk(item, raw(item))) }
                                        }.toByteArray()
                                }
                                write(chunk(child, body))
                            }
                        }
                    }.toByteArray()
                } else if (part.type in setOf(16, 26, 15, 8, 14, 20, 3)) {
                    // Containers are rebuilt recursively because a size change in any child
                    // changes the size of every ancestor.
                    walk(part.start, part.end, depth + 1)
                } else {
                    raw(part)
                }
                output.write(chunk(part, data))
            }
            return output.toByteArray()
        }

        // Starting from offset 0 includes the root clump header, which is rebuilt with a new size.
        return Result(walk(0, bytes.size, 0), missing)
    }

    /**
     * Renames every texture without checking usage or dropping anything. rename receives the
     * cleaned name with ".btx" removed and must return at most 31 characters.
     */
    fun rewrite(bytes: ByteArray, rename: (String) -> String): ByteArray {
        require(bytes.size in 12..134_217_728)
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (input.getInt(0) != 16 || input.getInt(4) != bytes.size - 12) {
            throw IllegalArgumentException("Повреждённая модель RenderWare")
        }
        // Counts every header parsed across the whole recursion and is capped at 200,000.
        var chunks = 0

        fun chunk(type: Int, version: Int, data: ByteArray): ByteArray {
            return ByteBuffer.allocate(12 + data.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(type)
                .putInt(data.size)
                .putInt(version)
                .put(data)
                .array()
        }

        // parent is the type of the enclosing chunk. Unlike walk in rewriteUsed, the container set
        // here includes materials (7) and textures (6), so name strings are reached through
        // recursion.
        fun walk(start: Int, end: Int, parent: Int, depth: Int): ByteArray {
            require(depth <= 32)
            val output = ByteArrayOutputStream()
            var offset = start
            // Local to each call, so within each texture's body only the first string chunk is
            // renamed.
            var prototypeWritten = false
            while (offset < end) {
                require(++chunks <= 200_000 && end - offset >= 12) {
                    "Повреждённая структура модели"
                }
                val type = input.getInt(offset)
                val size = input.getInt(offset + 4)
                val version = input.getInt(offset + 8)
                require(size in 0..end - offset - 12) { "Обрезанный блок модели" }
                // Переименовывается только первый строковый чанк текстуры
                val data = if (
                    parent == 6 &&
                    type == 2 &&
                    !prototypeWritten
                ) {
                    prototypeWritten = true
                    val source = String(bytes, offset + 12, size, Charsets.US_ASCII)
                        .substringBefore('\u0000')
                        .lowercase()
                    // An empty name is copied unchanged and rename is not called.
                    if (source.isEmpty()) {
                        bytes.copyOfRange(offset + 12, offset + 12 + size)
                    } else {
                        // The name must be at most 127 characters of lowercase letters, digits,
                        // '_', '.' or '-'. Names with other characters stop the whole rewrite.
                        require(source.length <= 127 && Regex("""[a-z0-9_.-]+""").matches(source)) {
                            "Неверное имя материала"
                        }
                        val mapped = rename(source.removeSuffix(".btx"))
                        require(mapped.length <= 31)
                        val encoded = mapped.toByteArray(Charsets.US_ASCII)
                        // Pads with NUL bytes to the next multiple of four, as in texture(). A
                        // 9-character name becomes 12 bytes.
                        ByteArray((mapped.length + 4) / 4 * 4).also { result ->
                            encoded.copyInto(result)
                        }
                    }
                } else if (type in setOf(16, 26, 15, 8, 7, 6, 14, 20, 3)) {
                    // The chunk's own type becomes the parent of its children, which is how type-2
                    // chunks inside a texture are recognised.
                    walk(offset + 12, offset + 12 + size, type, depth + 1)
                } else {
                    bytes.copyOfRange(offset + 12, offset + 12 + size)
                }
                output.write(chunk(type, version, data))
                offset += size + 12
            }
            return output.toByteArray()
        }

        // Returns the rebuilt stream, including a new root header.
        return walk(0, bytes.size, 0, 0)
    }
}
