package com.norvavex.bronline.neizzir.fragments.custom.manager

import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Case-insensitive matching of recorded foliage entries against existing entries.
 *
 * Each recorded entry that matches an existing entry after normalization is returned
 * once, using the existing entry's spelling, in the order the entries were recorded.
 */
object FoliageManifestCleanup {
    fun entriesToRemove(
        recordedEntries: List<String>,
        existingEntries: Collection<String>
    ): List<String> {
        val existingByLower = LinkedHashMap<String, String>(existingEntries.size)
        for (entry in existingEntries) {
            val normalized = normalizeZipEntryName(entry)
            // Among existing entries differing only in case, the first spelling wins.
            existingByLower.putIfAbsent(normalized.lowercase(Locale.US), normalized)
        }

        val result = ArrayList<String>(recordedEntries.size)
        val seen = HashSet<String>()
        for (entry in recordedEntries) {
            val normalized = normalizeZipEntryName(entry).lowercase(Locale.US)
            // Recorded entries with no existing match are skipped, so empty inputs yield an empty
            // list.
            val actual = existingByLower[normalized] ?: continue
            // Recorded duplicates differing only in case produce a single result.
            if (seen.add(normalized)) result += actual
        }
        return result
    }
}
