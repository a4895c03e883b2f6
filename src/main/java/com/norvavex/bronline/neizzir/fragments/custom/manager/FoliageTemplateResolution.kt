/*
 * Holds one resolution outcome: the chosen candidate per name, names with several matches,
 * fallback picks and unmatched names.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

internal data class FoliageTemplateResolution(
    val resolved: Map<String, FoliageTemplateCandidate>,
    val duplicates: Map<String, List<FoliageTemplateCandidate>>,
    val fallbackAssignments: Map<String, FoliageTemplateCandidate>,
    val missing: List<String>
)
