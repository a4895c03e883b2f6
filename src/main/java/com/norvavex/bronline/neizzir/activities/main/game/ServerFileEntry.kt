/*
 * One server file, described by its relative path, byte size and SHA-1 hex digest.
 */
package com.norvavex.bronline.neizzir.activities.main.game

data class ServerFileEntry(
    val path: String,
    val size: Long,
    val sha1: String,
)
