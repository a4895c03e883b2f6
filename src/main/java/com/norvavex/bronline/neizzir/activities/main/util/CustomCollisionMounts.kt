/*
 * Mounts per-model collision records, the customcol_*.cls entries, into an output zip. prepare
 * runs first on a stage directory: for each record in the stage archive it copies the matching
 * stock containers, or the stock model when the collision is embedded, into a stock folder, then
 * writes a JSON map from record name to container descriptions. merge later reads that map from
 * two directories above the patch. It then rebuilds each affected .cls entry of the output from
 * stock records with patched ones substituted, and writes embedded cases back into the model
 * through withCollision.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionMethod

import org.json.JSONArray
import org.json.JSONObject

internal object CustomCollisionMounts {
    /**
     * Sits at the stage root; prepare writes it and merge reads it, treating a missing file as an
     * empty map.
     */
    private const val META = ".collision-mounts.json"
    /**
     * Holds copies of stock containers under their source names, and stock models as <record>.mod.
     */
    private const val STOCK = ".collision-stock"

    /**
     * For example "Data\\CustomCol_Car.CLS" becomes "customcol_car.cls"; all entry matching here
     * uses this, so entries in different folders with the same final name are treated as one.
     */
    private fun shortName(value: String) = value.replace('\\', '/').substringAfterLast('/').lowercase()
    private fun perModel(value: String) = shortName(value).let { it.startsWith("customcol_") && it.endsWith(".cls") }

    fun prepare(stage: File, stock: CustomStockSource) {
        // Without the archive, META is never written, so a later merge rejects any patched record.
        val archive = File(stage, "NEIZZIR/NEIZZIR.bpc").takeIf(File::isFile) ?: return
        val mounts = JSONObject()
        ZipFile(archive).use { zip ->
            zip.fileHeaders
                .filterNot { it.isDirectory || !perModel(it.fileName) }
                .forEach { entry ->
                    val record = CustomCollisions.records(zip.getInputStream(entry).use { it.readBytes() }).single()
                    // An empty list means no separate container holds this record, so the
                    // collision must sit inside the stock model.
                    val containers = stock.collisionContainers(record.name)
                    if (containers.isEmpty()) {
                        val model = stock.model("${record.name}.mod")
                        // A model with no embedded collision makes prepare fail before META is
                        // written.
                        if (CustomCollisions.embedded(model.readBytes()).isEmpty()) {
                            error("Нет штатного контейнера коллизии: ${record.name}")
                        }
                        // Kept so merge can fall back to it when the output has no such .mod yet.
                        CustomResourceStore.copy(model, File(stage, "$STOCK/${record.name}.mod"))
                    }
                    // Each copy is named by its source, which merge later requires to be a bare
                    // short name.
                    containers.forEach { CustomResourceStore.copy(it.file, File(stage, "$STOCK/${it.source}")) }
                    // Embedded-only records get an empty array, which merge reads as the embedded
                    // case.
                    mounts.put(
                        record.name,
                        JSONArray().also { array ->
                            containers.forEach {
                                array.put(
                                    JSONObject()
                                        .put("source", it.source)
                                        .put("entry", it.entry)
                                        .put("archive", it.archive)
                                        .put("archiveEntry", it.archiveEntry),
                                )
                            }
                        },
                    )
                }
        }
        // Written even when no records were found, as an empty object.
        CustomResourceStore.write(File(stage, META), mounts)
    }

    /**
     * Assumes the patch lies two directory levels below the stage that prepare filled.
     */
    fun merge(patch: File, output: File) {
        val stage = patch.parentFile.parentFile
        val metadata = File(stage, META)
        val mounts = if (metadata.isFile) JSONObject(metadata.readText()) else JSONObject()
        val overrides = linkedMapOf<String, CustomCollisions.Record>()
        ZipFile(patch).use { zip ->
            zip.fileHeaders
                .filterNot { it.isDirectory || !perModel(it.fileName) }
                .forEach { entry ->
                    val record = CustomCollisions.records(zip.getInputStream(entry).use { it.readBytes() }).single()
                    // Every patched record must have been seen by prepare; one unknown name aborts
                    // the whole merge before the output is touched.
                    if (!mounts.has(record.name)) error("Нет проверенного контейнера коллизии: ${record.name}")
                    // If two patch entries carry the same name, the later one wins.
                    overrides[record.name] = record
                }
        }
        // A patch without per-model records leaves the output unchanged.
        if (overrides.isEmpty()) return

        data class Target(val entry: String, val source: String, val record: CustomCollisions.Record)
        val targets = mutableListOf<Target>()
        val sourcesByEntry = mutableMapOf<String, MutableSet<String>>()
        overrides.forEach { (name, record) ->
            val array = mounts.getJSONArray(name)
            /**
             * The model already in the output is preferred so earlier changes are kept; the stock
             * copy is the fallback.
             */
            if (array.length() == 0) {
                // No separate container: the collision is embedded into the model itself
                putEntry(output, "$name.mod", withCollision(readEntry(output, "$name.mod") ?: File(stage, "$STOCK/$name.mod").readBytes(), record.bytes))
                return@forEach
            }
            for (index in 0 until array.length()) {
                val item = array.get(index)
                // Items may be objects or plain strings; for a string, entry and source are the
                // same name.
                val entry = if (item is JSONObject) item.getString("entry") else item as String
                val source = if (item is JSONObject) item.getString("source") else entry
                // Bare names are needed because they serve both as file names under STOCK and as
                // zip entry names.
                require(entry == shortName(entry) && source == shortName(source))
                targets += Target(entry, source, record)
                // One output entry may be built from several stock sources; the set keeps
                // first-seen order and drops repeats.
                sourcesByEntry.getOrPut(entry) { linkedSetOf() } += source
            }
        }
        // Only .cls entries are parsed; a missing output means nothing is mounted yet.
        val entries = if (output.isFile) {
            ZipFile(output).use { zip ->
                zip.fileHeaders.filterNot { it.isDirectory || !it.fileName.endsWith(".cls", true) }.map { shortName(it.fileName) }
            }
        } else emptyList()
        val current = entries.associateWith { entry ->
            CustomCollisions.opaqueRecords(requireNotNull(readEntry(output, entry)))
        }
        // One record name can appear in several entries, so each name maps to all its copies.
        val currentByName = current.values.flatten().groupBy { it.name }
        val rebuilt = linkedMapOf<String, List<CustomCollisions.Record>>()
        targets.groupBy { it.entry }.forEach { (entry, changed) ->
            val stock = sourcesByEntry.getValue(entry).flatMap {
                CustomCollisions.opaqueRecords(File(stage, "$STOCK/$it").readBytes())
            }
            // Precedence per stock record is patched, then currently mounted, then stock; for
            // example "a" mounted twice with different bytes falls back to stock. Patched records
            // absent from stock are appended at the end.
            val replacements = changed.associateBy { it.record.name }
            // Keep an already mounted record only when all its copies agree
            rebuilt[entry] = stock.map { record ->
                replacements[record.name]?.record
                    ?: currentByName[record.name].orEmpty()
                        .takeIf { candidates ->
                            candidates.isNotEmpty() && candidates.all { it.bytes.contentEquals(candidates.first().bytes) }
                        }
                        ?.first()
                    ?: record
            } + replacements.values.filter { replacement -> stock.none { it.name == replacement.record.name } }.map { it.record }
        }
        // Every existing and targeted entry is rewritten; entries not rebuilt drop records now
        // placed elsewhere, so a record moves rather than duplicates, and an entry left empty is
        // deleted.
        val mountedNames = overrides.keys + rebuilt.values.flatten().map { it.name }
        (entries + targets.map { it.entry }).distinct().forEach { entry ->
            val records = rebuilt[entry] ?: current[entry].orEmpty().filterNot { it.name in mountedNames }
            putEntry(output, entry, records.takeIf { it.isNotEmpty() }?.let { value ->
                ByteArrayOutputStream().also { output ->
                    value.forEach { output.write(it.bytes) }
                }.toByteArray()
            })
        }
    }

    /**
     * Returns null when the output is missing or has no match, and fails when two entries share
     * the short name.
     */
    private fun readEntry(output: File, name: String): ByteArray? {
        if (!output.isFile) return null
        return ZipFile(output).use { zip ->
            val headers = zip.fileHeaders
                .filterNot { it.isDirectory || shortName(it.fileName) != name }
            if (headers.size > 1) {
                error("Неоднозначная запись: $name")
            }
            val header = headers.firstOrNull()
            header?.let { zip.getInputStream(it).use { input -> input.readBytes() } }
        }
    }

    /**
     * Removes every entry with the same short name, then adds the bytes at the root uncompressed;
     * null or empty bytes only delete.
     */
    private fun putEntry(output: File, name: String, bytes: ByteArray?) {
        ZipFile(output).use { zip ->
            if (output.isFile) {
                zip.fileHeaders
                    .filter { shortName(it.fileName) == name }
                    .forEach { zip.removeFile(it) }
            }
            if (bytes != null && bytes.isNotEmpty()) {
                zip.addStream(
                    ByteArrayInputStream(bytes),
                    ZipParameters().apply {
                        fileNameInZip = name
                        compressionMethod = CompressionMethod.STORE
                    },
                )
            }
        }
    }

    /**
     * Reads a little-endian 32-bit value; fewer than four bytes from the offset throws.
     */
    private fun u32(model: ByteArray, at: Int) = ByteBuffer.wrap(model, at, 4).order(ByteOrder.LITTLE_ENDIAN).int

    // Chunks are: type, body size, version (little-endian), then the body.
    // Replaces the collision plugin in the model's extension chunk, adding one if missing.
    internal fun withCollision(model: ByteArray, collision: ByteArray): ByteArray {
        // The outer header must have type 0x10 and a size equal to the rest of the file.
        require(model.size >= 12 && u32(model, 0) == 0x10 && u32(model, 4) == model.size - 12)
        val out = ByteArrayOutputStream()
        var cursor = 12
        var replaced = false
        while (cursor < model.size) {
            require(model.size - cursor >= 12)
            val size = u32(model, cursor + 4)
            // Keeps each chunk inside the model so the copy below cannot overrun.
            require(size >= 0 && size <= model.size - cursor - 12)
            if (u32(model, cursor) == 0x3) {
                val plugins = ByteArrayOutputStream()
                var pluginCursor = cursor + 12
                while (pluginCursor < cursor + 12 + size) {
                    require(cursor + 12 + size - pluginCursor >= 12)
                    val pluginSize = u32(model, pluginCursor + 4)
                    require(pluginSize >= 0 && pluginSize <= cursor + size - pluginCursor)
                    // Every existing collision plugin is dropped; other plugins are copied with
                    // their headers.
                    if (u32(model, pluginCursor) != 0x253F2FA) {
                        plugins.write(model, pluginCursor, pluginSize + 12)
                    }
                    pluginCursor += pluginSize + 12
                }
                // The new plugin goes last and takes the extension chunk's version.
                plugins.write(chunk(0x253F2FA, collision, u32(model, cursor + 8)))
                out.write(chunk(0x3, plugins.toByteArray(), u32(model, cursor + 8)))
                replaced = true
            } else {
                out.write(model, cursor, size + 12)
            }
            cursor += size + 12
        }
        if (!replaced) {
            // Without an extension chunk, one is appended after the others, with the outer
            // version.
            out.write(chunk(0x3, chunk(0x253F2FA, collision, u32(model, 8)), u32(model, 8)))
        }
        // Sizes are recomputed: a 24-byte model with one empty extension chunk plus an 8-byte
        // collision gives a 20-byte plugin, a 32-byte extension and 44 bytes in all.
        return chunk(0x10, out.toByteArray(), u32(model, 8))
    }

    /**
     * Writes type, body size and version little-endian, then the body.
     */
    private fun chunk(type: Int, body: ByteArray, version: Int) =
        ByteBuffer.allocate(12 + body.size).order(ByteOrder.LITTLE_ENDIAN).putInt(type).putInt(body.size).putInt(version).put(body).array()

    /**
     * Exposes the same short-name test used to pick records from archives.
     */
    fun isRecord(name: String) = perModel(name)

}
