/*
 * Holds one list of file changes and a rule_file name, which defaults to "base".
 */
package com.norvavex.bronline.neizzir.activities.main.util

data class PatchSubpatch(
    val files: List<PatchFileChange> = emptyList(),
    val rule_file: String = "base",
)
