/*
 * Describes one file entry: its path, a rule file defaulting to "base", checksum, size, optional
 * link and removal flag.
 */
package com.norvavex.bronline.neizzir.activities.main.util

data class PatchFileEntry(
    val path: String,
    val rule_file: String = "base",
    val crc_xxhashct: Long = 0,
    val filesize: Long = 0,
    val link: String? = null,
    val is_remove: Boolean = false,
)
