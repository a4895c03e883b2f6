/*
 * Describes one file: its name, optional path, size, hash and optional date.
 */
package com.norvavex.bronline.neizzir.activities.main.util

data class HashEntry(
    val date: Int? = null,
    val hash: String,
    val name: String,
    val path: String = "",
    val size: Long,
)
