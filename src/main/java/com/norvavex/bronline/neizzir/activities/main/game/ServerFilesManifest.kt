/*
 * Turns a JSON manifest with a "files" array into a sorted list of entries limited to the peds
 * definition and the model and texture trees under the server prefix. parse hands the array to
 * readEntries, which builds and validates each entry. select then validates again, rejects
 * duplicate paths, filters, lowercases checksums, sorts by path and checks the directory layout.
 * toJson writes entries back in the same path/size/sha1 shape. Every check fails through require,
 * so a bad manifest raises IllegalArgumentException instead of returning a partial list.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import org.json.JSONArray
import org.json.JSONObject

object ServerFilesManifest {
    const val PREFIX = "serverdm/"
    const val PEDS = "data/peds.ide"
    const val MODELS = "NEIZZIR/models/"
    const val TEXTURES = "NEIZZIR/textures/"
    const val MODEL_ARCHIVE = "NEIZZIR/DMNEIZZIR.bpc"
    const val TEXTURE_ARCHIVE = "NEIZZIR/DMNEIZZIR.astc.zip"
    const val TEXTURE_COPY = "NEIZZIR/DMNEIZZIR.astc.zip.tmb"
    val outputs = setOf(PEDS, MODEL_ARCHIVE, TEXTURE_ARCHIVE, TEXTURE_COPY)

    fun parse(json: String) = select(readEntries(JSONObject(json).getJSONArray("files")))

    fun select(entries: List<ServerFileEntry>): List<ServerFileEntry> {
        entries.forEach(::validateEntry)
        // Duplicates are checked on the whole list before filtering, so a repeated path outside
        // the prefix still rejects the manifest.
        require(entries.map(ServerFileEntry::path).distinct().size == entries.size) { "Duplicate manifest paths" }
        val source = entries
            .filter { it.path.startsWith(PREFIX) && isSource(it.path.removePrefix(PREFIX)) }
            .map { it.copy(sha1 = it.sha1.lowercase()) }
            .sortedBy(ServerFileEntry::path)
        require(source.any { it.path == PREFIX + PEDS }) { "Missing $PREFIX$PEDS" }
        val files = source.mapTo(mutableSetOf(), ServerFileEntry::path)
        source.forEach { entry ->
            val relative = entry.path.removePrefix(PREFIX)
            if (relative != PEDS) {
                val idPath = relative.removePrefix(MODELS).removePrefix(TEXTURES)
                // Example: serverdm/NEIZZIR/models/123/a.dff leaves "123/a.dff", two segments,
                // accepted; serverdm/NEIZZIR/models/a.dff leaves "a.dff" and is rejected.
                require(idPath.split('/').size >= 2) { "Missing skin ID directory: ${entry.path}" }
            }
            // Walks every ancestor directory and fails if one is also listed as a file. The loop
            // stops once no slash remains, so the bare prefix folder itself is never checked.
            var parent = entry.path.substringBeforeLast('/')
            while (parent.contains('/')) {
                require(parent !in files) { "File/directory conflict: $parent" }
                parent = parent.substringBeforeLast('/')
            }
        }
        return source
    }

    fun isSource(path: String) = path == PEDS || path.startsWith(MODELS) || path.startsWith(TEXTURES)

    fun readEntries(array: JSONArray) = (0 until array.length()).map { index ->
        val entry = array.getJSONObject(index)
        val size = entry.get("size")
        // The size must be a JSON number whose text parses as a Long, so a value such as 12.0 is
        // rejected even though it is numeric.
        require(size is Number && size.toString().toLongOrNull() != null) { "Invalid file size" }
        ServerFileEntry(
            path = entry.getString("path"),
            size = size.toString().toLong(),
            sha1 = entry.getString("sha1")
        ).also(::validateEntry)
    }

    fun toJson(entries: List<ServerFileEntry>) = JSONArray().apply {
        entries.forEach { put(JSONObject().put("path", it.path).put("size", it.size).put("sha1", it.sha1)) }
    }

    private fun validateEntry(entry: ServerFileEntry) {
        validateServerPath(entry.path)
        require(entry.size >= 0L && entry.sha1.matches(Regex("[0-9a-fA-F]{40}"))) { "Invalid file checksum" }
    }
}
