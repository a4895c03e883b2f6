/*
 * Pairs an initial and final commit hash with a list of subpatches, empty by default.
 */
package com.norvavex.bronline.neizzir.activities.main.util

data class PatchTransition(
    val hash_commit_initial: String,
    val hash_commit_final: String,
    val subpatches: List<PatchSubpatch> = emptyList(),
)
