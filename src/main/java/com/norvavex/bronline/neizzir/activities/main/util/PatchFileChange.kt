/*
 * Describes one file change: its path, checksum, size, diff and removal flags, and sizes before
 * and after.
 */
package com.norvavex.bronline.neizzir.activities.main.util

data class PatchFileChange(
    val path: String,
    val crc_xxhashct: Long = 0,
    val filesize: Long = 0,
    val is_diff: Boolean = false,
    val is_remove: Boolean = false,
    val size_after_apply: Long = 0,
    val size_before_apply: Long = 0,
)
