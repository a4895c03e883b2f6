/*
 * Bundles file entries, patches, an optional commit hash and a link; lists default to empty and
 * strings to null.
 */
package com.norvavex.bronline.neizzir.activities.main.util

data class PatchIndex(
    val files: List<PatchFileEntry> = emptyList(),
    val hash_commit: String? = null,
    val link: String? = null,
    val patches: List<PatchTransition> = emptyList(),
)
