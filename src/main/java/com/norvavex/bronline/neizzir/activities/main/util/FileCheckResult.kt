/*
 * Holds one HashEntry's existence, size and hash check results, with optional computed hash and
 * reason.
 */
package com.norvavex.bronline.neizzir.activities.main.util

data class FileCheckResult(
    val entry: HashEntry,
    val exists: Boolean,
    val sizeMatches: Boolean,
    val hashMatches: Boolean?,
    val computedHash: Long?,
    val reason: String? = null
)
