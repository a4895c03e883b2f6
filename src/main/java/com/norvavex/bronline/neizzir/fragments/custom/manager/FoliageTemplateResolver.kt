/*
 * Matches required base names against candidate templates and picks one winner per name. Required
 * names are normalized and sorted, while candidates are ordered by archive path and then entry
 * path, and grouped by the base name taken from the entry path. The first candidate in each group
 * wins. The result lists the winners in name order, every name with more than one match, and the
 * names left without any match.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import java.util.Locale

internal object FoliageTemplateResolver {
    fun resolve(
        requiredBaseNames: Set<String>,
        candidates: Iterable<FoliageTemplateCandidate>,
        fallbackCandidate: FoliageTemplateCandidate? = null
    ): FoliageTemplateResolution {
        // Names that normalize to an empty string are dropped. The sorted set merges names that
        // normalize alike and fixes the order of every later loop.
        val normalizedRequired = requiredBaseNames
            .asSequence()
            .map { it.normalizeBaseName() }
            .filter(String::isNotEmpty)
            .toSortedSet()
        // The sort ignores case, so when one base name is found in both b.zip and A.zip, the A.zip
        // entry comes first and wins.
        val grouped = candidates.asSequence()
            .sortedWith(
                compareBy<FoliageTemplateCandidate> { it.archivePath.lowercase(Locale.US) }
                    .thenBy { it.entryPath.lowercase(Locale.US) }
            )
            .mapNotNull { candidate ->
                val baseName = foliageBaseName(candidate.entryPath)
                // Candidates whose base name is not required are discarded here.
                if (baseName in normalizedRequired) baseName to candidate else null
            }
            .groupBy({ it.first }, { it.second })
        val exactResolved = mutableMapOf<String, FoliageTemplateCandidate>()
        val duplicates = mutableMapOf<String, List<FoliageTemplateCandidate>>()
        normalizedRequired.forEach { name ->
            val matches = grouped[name].orEmpty()
            if (matches.isNotEmpty()) {
                exactResolved[name] = matches.first()
            }
            if (matches.size > 1) {
                // This list keeps the winner at index zero, alongside the candidates that lost.
                duplicates[name] = matches
            }
        }

        // Fallback assignment is disabled; names without an exact match are reported as missing.
        val preferredFallback: FoliageTemplateCandidate? = null
        val usedFallback = preferredFallback != null
        val fallbackAssignments = mutableMapOf<String, FoliageTemplateCandidate>()
        val missing = mutableListOf<String>()

        // Insertion order follows the sorted required names.
        val resolved = linkedMapOf<String, FoliageTemplateCandidate>()
        normalizedRequired.forEach { name ->
            val exact = exactResolved[name]
            when {
                exact != null -> resolved[name] = exact
                usedFallback -> {
                    resolved[name] = preferredFallback
                    fallbackAssignments[name] = preferredFallback
                }
                else -> missing += name
            }
        }

        return FoliageTemplateResolution(
            resolved = resolved,
            duplicates = duplicates,
            fallbackAssignments = fallbackAssignments,
            missing = missing
        )
    }
}
