/*
 * Resolves stock game resources (textures, models, collisions and sounds) from zip archives listed
 * in a manifest, and writes them as verified files into a temporary directory. Manifest archives
 * are indexed lazily by lowercase base file name. Lookups go through extract, which requires all
 * candidate entries to agree on size and CRC, then streams the first one to a digest-named file
 * and checks it. Collision records are found inside extracted .cls containers or embedded in .mod
 * models. Opened ZipFile objects are cached in archives, shared by the indexes and gun, and
 * released by close.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import com.norvavex.bronline.neizzir.KolsonCustomBridge
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.CRC32
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.FileHeader
import org.json.JSONArray

internal class CustomStockSource(private val context: Context, private val temporary: File) : Closeable {

    /**
     * One zip header tied to its open archive, the manifest archive path, and the manifest name
     * with a leading "textures/" removed.
     */
    private data class Entry(val archive: ZipFile, val header: FileHeader, val source: String, val database: String)
    /**
     * Byte range of one collision record inside an extracted container, with the CRC32 of those
     * bytes taken at indexing time so collision can detect later changes.
     */
    private data class CollisionLocation(val container: CollisionContainer, val format: String, val offset: Long, val length: Int, val crc: Long)
    data class CollisionContainer(val source: String, val entry: String, val file: File, val archive: String = "", val archiveEntry: String = "")
    data class Texture(val database: String, val entry: String) {
        val key: String get() = CustomTextureKey.encode(database, entry)
    }

    private val stock = SborksStockResources.prepare(context)
    private val game = requireNotNull(context.getExternalFilesDir(null))
    /**
     * Keyed by file path, so each archive is opened once however many manifest items or calls
     * refer to it.
     */
    private val archives = linkedMapOf<String, ZipFile>()

    private val textureEntries: Map<String, List<Entry>> by lazy {
        inventory(stock.manifest.getJSONArray("textures"))
    }

    private val modelEntries: Map<String, List<Entry>> by lazy {
        inventory(stock.manifest.optJSONArray("models") ?: JSONArray())
    }

    private fun inventory(array: JSONArray): Map<String, List<Entry>> = buildMap<String, MutableList<Entry>> {
        for (index in 0 until array.length()) {
            val source = array.getJSONObject(index)
            val file = CustomResourceStore.child(game, source.getString("archive"))
            // The archive must exist and match the manifest size; otherwise building the index
            // throws and the lazy property is not initialised.
            check(file.isFile && file.length() == source.getLong("size")) { "Изменён исходный архив: ${file.name}. Восстановите кэш" }
            val archive = archives.getOrPut(file.path) { ZipFile(file) }
            for (header in archive.fileHeaders) {
                if (header.isDirectory) continue
                // Example: "Models\\Car.DFF" becomes "car.dff", so same-named files from different
                // folders or archives end up in one list.
                val key = header.fileName.replace('\\', '/').substringAfterLast('/').lowercase(Locale.ROOT)
                getOrPut(key) { mutableListOf() }.add(
                    Entry(
                        archive = archive,
                        header = header,
                        source = source.getString("archive"),
                        database = source.optString("name").removePrefix("textures/")
                    )
                )
            }
        }
    }

    /**
     * Extracts every indexed .cls model entry and indexes each record it holds by record name;
     * this runs on first use and can throw from extract.
     */
    private val collisionEntries: Map<String, List<CollisionLocation>> by lazy {
        val indexed = linkedMapOf<String, MutableList<CollisionLocation>>()
        for ((name, entries) in modelEntries.filterKeys { it.endsWith(".cls") }) {
            for (entry in entries) {
                val id = "${entry.source}/${entry.header.fileName}"
                val file = extract(listOf(entry), id)
                // The id joins archive path and entry path, so containers with equal base names
                // get distinct hex SHA-256 names ending in ".cls".
                val source = MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) } + ".cls"
                val container = CollisionContainer(source, name, file, entry.source, entry.header.fileName)
                val bytes = file.readBytes()
                for (item in CustomCollisions.index(bytes)) {
                    indexed.getOrPut(item.name) { mutableListOf() }.add(
                        CollisionLocation(container, item.format, item.offset.toLong(), item.length, CRC32().apply { update(bytes, item.offset, item.length) }.value)
                    )
                }
            }
        }
        indexed
    }

    /**
     * Throws on null or empty input, and accepts duplicates only when they share size and CRC; the
     * size must be from 1 byte up to 134,217,728 (128 × 1024 × 1024).
     */
    private fun extract(entries: List<Entry>?, name: String) = (entries ?: emptyList()).let {
        check(it.isNotEmpty()) { "Нет штатного исходника: $name" }
        check(it.map { item -> item.header.uncompressedSize to item.header.crc }.distinct().size == 1) { "Неоднозначный штатный ресурс: $name" }
        val entry = it.first()
        check(entry.header.uncompressedSize in 1L..134_217_728L)
        val digest = MessageDigest.getInstance("SHA-256").digest(name.toByteArray()).joinToString("") { value -> "%02x".format(value) }
        val target = File(temporary, "stock-$digest")
        // An existing target is reused as is, without checking it again; the file name depends
        // only on the requested name.
        if (!target.isFile) {
            check(temporary.isDirectory || temporary.mkdirs())
            val crc = CRC32()
            try {
            entry.archive.getInputStream(entry.header).use { input -> target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Stops a stream that yields more bytes than the header declares before it is
                    // written out.
                    check(total <= entry.header.uncompressedSize)
                    crc.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
                check(total == entry.header.uncompressedSize && crc.value == entry.header.crc) { "Повреждён исходный ресурс: $name" }
                output.fd.sync()
            } }
            } catch (error: Throwable) {
                // Removes the partial output, so a later call does not take it for a finished
                // cached file.
                target.delete()
                throw error
            }
        }
        target
    }

    fun collision(name: String): File {
        // Example: "customcol_tree.cls" gives the key "tree".
        val key = name.removePrefix("customcol_").removeSuffix(".cls")
        val bytes = collisionEntries[key].orEmpty().let { locations ->
            if (locations.isNotEmpty()) {
                check(locations.map { it.length to it.crc }.distinct().size == 1) { "Неоднозначная штатная коллизия: $key" }
                val location = locations.first()
                ByteArray(location.length).also { output ->
                    RandomAccessFile(location.container.file, "r").use { input ->
                        input.seek(location.offset)
                        input.readFully(output)
                    }
                    // A mismatch here means the container file changed after it was indexed.
                    check(CRC32().apply { update(output) }.value == location.crc)
                }
            } else {
                (if (modelEntries.containsKey("$key.mod")) CustomCollisions.embedded(model("$key.mod").readBytes()) else emptyList())
                    .also { check(it.size == 1) { "Нет однозначной штатной коллизии: $key" } }.single().bytes
            }
        }
        // The bytes must parse as exactly one record whose name equals the key.
        check(CustomCollisions.records(bytes).single().name == key) { "Изменена штатная коллизия: $key" }
        // Rewritten on every call, replacing any earlier file for the same key.
        return File(temporary, "stock-col-$key.cls").also { it.writeBytes(bytes) }
    }

    /**
     * For "tree.mod" the key is "tree"; the second check extracts and decodes the model, so it can
     * throw instead of returning false.
     */
    fun hasCollision(name: String) = name.removeSuffix(".mod").let {
        collisionEntries.containsKey(it) || modelEntries.containsKey(name) && CustomCollisions.embedded(model(name).readBytes()).isNotEmpty()
    }
    fun collisionContainers(model: String): List<CollisionContainer> {
        val locations = collisionEntries[model].orEmpty()
        // Zero or one distinct record version is accepted here; collision itself needs exactly
        // one.
        check(locations.map { it.length to it.crc }.distinct().size <= 1) { "Неоднозначная штатная коллизия: $model" }
        val containers = locations.map { it.container.entry }.toSet()
        // Returns every container whose entry name matches one holding this model, deduplicated by
        // hashed source; an unknown model gives an empty list.
        return collisionEntries.values.asSequence().flatten().map { it.container }.filter { it.entry in containers }.distinctBy { it.source }.toList()
    }
    fun modelNames() = modelEntries.keys

    /**
     * Starts from entries with the same base name; with source false and a bare name, all of them
     * are returned without the address filter.
     */
    private fun textureCandidates(name: String, source: Boolean = true): List<Entry> {
        val lower = name.lowercase(Locale.ROOT)
        val explicit = CustomTextureKey.decode(lower)
        val decoded = explicit?.entry ?: lower
        val start = textureEntries[decoded.substringAfterLast('/')] ?: emptyList()
        val target = if (source || explicit != null || decoded.contains('/')) {
            CustomTextureKey.sourceCandidates(lower, start.map(::textureAddress)).toSet()
        } else null
        return start.filter { target == null || textureAddress(it) in target }
    }

    private fun textureAddress(entry: Entry) = CustomTextureKey.Target(
        CustomTextureKey.database(entry.database),
        entry.header.fileName.replace('\\', '/').lowercase(Locale.ROOT)
    )

    fun texture(name: String) = extract(textureCandidates(name), name)
    /**
     * Returns null when no candidate matches, rather than letting extract throw.
     */
    fun textureOrNull(name: String) = if (hasTexture(name)) texture(name) else null

    fun textures() = textureEntries.values.flatten().map {
        Texture(it.database, it.header.fileName.replace('\\', '/').lowercase(Locale.ROOT))
    }.distinct()

    fun textureTargets(name: String) =
        textureCandidates(name, source = false).map {
            Texture(it.database, it.header.fileName.replace('\\', '/').lowercase(Locale.ROOT))
        }.distinct()

    fun model(name: String): File {
        val encoded = extract(modelEntries[name.lowercase(Locale.ROOT)], name)
        // Non-.mod entries are returned as extracted; .mod entries are decoded once into a
        // separate file and reused afterwards.
        if (!name.endsWith(".mod", ignoreCase = true)) return encoded
        val decoded = File(temporary, "decoded-stock-${name.lowercase(Locale.ROOT)}")
        if (!decoded.isFile) KolsonCustomBridge.validatePayload(context, encoded, decoded)
        return decoded
    }
    fun hasTexture(name: String) = textureCandidates(name).isNotEmpty()
    fun textureNames() = textureEntries.keys
    fun file(path: String) = stock.file(path)
    fun hit(slot: String): File {
        // getIdentifier returns 0 when the raw resource is missing, which the check below turns
        // into an error.
        require(slot in setOf("sound_1", "sound_2", "sound_3"))
        val id = context.resources.getIdentifier(slot, "raw", context.packageName)
        check(id != 0) { "Отсутствует штатный звук $slot" }
        val file = File(temporary, "$slot.mp3")
        check(temporary.isDirectory || temporary.mkdirs())
        // Copied again on every call, replacing the earlier file.
        context.resources.openRawResource(id).use { input -> file.outputStream().use { output ->
            input.copyTo(output)
            output.fd.sync()
        } }
        return file
    }

    fun gun(slot: String): File {
        require(slot in setOf("sound_021", "sound_022"))
        val db = file("audio/samples/GENERIC.bpc") ?: throw IllegalArgumentException("Нет штатного звукового банка")
        // Goes through the shared cache, so close also releases this bank.
        val archive = archives.getOrPut(db.path) { ZipFile(db) }
        val entries = archive.fileHeaders.filter {
            // Matches a bank_006 folder at the root or nested, with the base name minus its
            // extension equal to the slot, e.g. "x/bank_006/sound_021.wav".
            val normalized = it.fileName.replace('\\', '/').lowercase(Locale.ROOT)
            (normalized.startsWith("bank_006/") || "/bank_006/" in normalized) &&
                normalized.substringAfterLast('/').substringBeforeLast('.') == slot
        }.map { Entry(archive, it, db.path, "") }
        // The name "$slot.wav" sets the cache file digest, so each slot extracts once.
        return extract(entries, "$slot.wav")
    }

    override fun close() {
        archives.values.forEach(ZipFile::close)
    }
}
