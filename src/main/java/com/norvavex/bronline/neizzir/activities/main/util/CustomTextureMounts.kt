/*
 * Builds per-database texture archives from the custom active archive and puts matching TEXDB
 * mount lines ahead of the others. The plan step decodes each entry of
 * NEIZZIR/custom_active.astc.zip through CustomTextureKey and, when the stock manifest is present,
 * pairs it with its original name and position in the stock archive. Entries that are not found
 * are moved to the one other stock database that holds them, or else reported as lost. prepare
 * writes one uncompressed zip per planned group, and mount adds a TEXDB line for each database.
 * Stock archive listings are cached under a lock and reused while their length and modification
 * time are unchanged.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionMethod

import org.json.JSONObject

object CustomTextureMounts {
    /**
     * mount removes every TEXDB line whose database starts with this prefix, ignoring case, before
     * it adds its own lines.
     */
    const val PREFIX = "NEIZZIR/custom_db/"

    // Archive path -> (length, last modified, lowercased entry name -> indexed original name)
    private val names = HashMap<String, Triple<Long, Long, Map<String, IndexedValue<String>>>>()
    /**
     * key is the entry name in the active archive, name is the name written to the output, and
     * order is used to sort the output: the stock index, or Int.MAX_VALUE when there is no
     * manifest.
     */
    private class Entry(val key: String, val name: String, val order: Int)
    private class Plan(val groups: Map<String, List<Entry>>, val lost: List<String>)

    /**
     * Keys are lowercased, so lookups match only lowercase entry names; if names differ only in
     * case, the last one wins but keeps the first one's index. Example: headers "A/x.dds",
     * "a/X.dds", "b.dds" give "a/x.dds" to (0, "a/X.dds") and "b.dds" to (1, "b.dds").
     */
    private fun names(source: File): Map<String, IndexedValue<String>> = synchronized(names) {
        val cached = names[source.path]
            ?.takeIf { it.first == source.length() && it.second == source.lastModified() }
        if (cached != null) return cached.third
        val indexed = ZipFile(source).use { archive -> archive.fileHeaders
            .filterNot(FileHeader::isDirectory)
            .map { it.fileName.replace('\\', '/') }
        }.associateBy(String::lowercase).entries.withIndex().associate { (index, entry) ->
            entry.key to IndexedValue(index, entry.value)
        }
        names[source.path] = Triple(source.length(), source.lastModified(), indexed)
        return indexed
    }

    private fun plan(active: File, root: File?): Plan {
        val archive = File(active, "NEIZZIR/custom_active.astc.zip")
        if (!archive.isFile) return Plan(emptyMap(), emptyList())
        val keys = ZipFile(archive).use { zip -> zip.fileHeaders
            .filterNot(FileHeader::isDirectory)
            .mapNotNull { header -> CustomTextureKey.decode(header.fileName)?.let { it to header.fileName } } }
        val manifest = root?.let { File(it, "config/sborks-resources/stock/manifest.json") }
            ?.takeIf(File::isFile)?.readText()?.let { JSONObject(it).getJSONArray("textures") }
        // Without a manifest, every decoded entry keeps its decoded name and is grouped by its own
        // database.
        if (manifest == null) return Plan(
            keys.groupBy({ it.first.database }, { Entry(it.second, it.first.entry, Int.MAX_VALUE) }),
            emptyList()
        )
        val stock = LinkedHashMap<String, JSONObject>()
        for (index in 0 until manifest.length()) {
            val item = manifest.getJSONObject(index)
            // Manifest items whose name fails to decode are skipped, and putIfAbsent keeps the
            // first item for each database.
            val database = runCatching { CustomTextureKey.database(item.getString("name")) }.getOrNull()
            if (database != null) stock.putIfAbsent(database, item)
        }
        val groups = LinkedHashMap<String, MutableList<Entry>>()
        val taken = HashSet<Pair<String, String>>()
        val moved = ArrayList<Pair<CustomTextureKey.Target, String>>()
        for ((target, key) in keys) {
            // A changed stock archive makes planSource throw here, which aborts the whole plan.
            val original = planSource(stock, root, target.database)?.let { names(it) }?.get(target.entry)
            if (original == null) moved += target to key
            else {
                taken += target.database to target.entry
                groups.getOrPut(target.database) { mutableListOf() } += Entry(key, original.value, original.index)
            }
        }
        // Entries not found in their own database are moved to the single other stock database that has them
        val lost = ArrayList<String>()
        for ((target, key) in moved) {
            val homes = stock.keys.filter { database ->
                database != target.database &&
                    runCatching { names(planSource(stock, root, database)!!)[target.entry] != null }.getOrDefault(false)
            }
            // Zero or several candidate databases both count as lost; a target already taken is
            // dropped and is not reported.
            if (homes.size != 1) lost += key
            else if (taken.add(homes[0] to target.entry)) {
                // getValue cannot miss here, because the filter above has just found this entry in
                // the cached listing.
                val original = names(planSource(stock, root, homes[0])!!).getValue(target.entry)
                groups.getOrPut(homes[0]) { mutableListOf() } += Entry(key, original.value, original.index)
            }
        }
        return Plan(groups, lost)
    }

    private fun planSource(stock: Map<String, JSONObject>, root: File?, database: String): File? {
        val item = stock[database] ?: return null
        val folder = File(root, "files")
        val source = CustomResourceStore.child(folder, item.getString("archive"))
        // Throws IllegalStateException when the stock archive is missing or its size differs from
        // the manifest.
        check(source.isFile && source.length() == item.getLong("size")) {
            "Изменён штатный архив: $database"
        }
        return source
    }

    fun databases(active: File, root: File? = null): Set<String> = plan(active, root).groups.keys

    fun lost(active: File, root: File?): List<String> = plan(active, root).lost

    fun prepare(active: File, temporary: File, root: File? = null): Map<String, File> {
        val plan = plan(active, root)
        if (plan.groups.isEmpty()) return emptyMap()
        val outputs = LinkedHashMap<String, File>()
        ZipFile(File(active, "NEIZZIR/custom_active.astc.zip")).use { source ->
            for ((database, entries) in plan.groups) {
                val path = CustomTextureKey.virtualDatabase(database) + ".astc.zip"
                val output = CustomResourceStore.child(temporary, path)
                if (!output.parentFile!!.isDirectory) check(output.parentFile!!.mkdirs())
                ZipFile(output).use { target ->
                    for (entry in entries.sortedBy { it.order }) source.getInputStream(source.getFileHeader(entry.key)).use { stream ->
                        val parameters = ZipParameters().apply {
                            fileNameInZip = entry.name
                            compressionMethod = CompressionMethod.STORE
                        }
                        target.addStream(stream, parameters)
                    }
                }
                outputs[path] = output
                // The archive path and its .tmb companion both resolve to the same generated file.
                outputs["$path.tmb"] = output
            }
        }
        return outputs
    }

    // Database name of a "TEXDB <name>" line, without comments and quotes
    private fun mountName(line: String): String? {
        // Example: `TEXDB "textures/Foo" # note` strips the comment and splits into ["TEXDB",
        // "\"textures/Foo\""], giving textures/Foo.
        val parts = line.substringBefore('#').substringBefore(';').trim()
            .split(Regex("\\s+"), limit = 2)
        return parts.takeIf { it.size == 2 && it[0].equals("TEXDB", true) }?.get(1)?.trim('"')?.replace('\\', '/')
    }

    fun mount(lines: List<String>, databases: Set<String>): List<String> {
        val clean = lines.filterNot { mountName(it)?.startsWith(PREFIX, true) == true }
        // Existing databases are lowercased with textures/ removed and matched as-is. Example:
        // order ["b", "a"] and databases {"c", "a", "b"} give b, a, c, because unlisted databases
        // come last in alphabetical order.
        val order = clean.mapNotNull(::mountName).map { it.lowercase().removePrefix("textures/") }
        val ordered = databases.sortedWith(
            compareBy<String> { order.indexOf(it).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }.thenBy { it }
        )
        return ordered.map { "TEXDB ${CustomTextureKey.virtualDatabase(it)}" } + clean
    }
}
