/*
 * Pairs a raw cache commit string with its build number and timestamp, for sorting.
 */
package com.norvavex.bronline.neizzir.activities.main.util

internal data class ParsedCacheCommit(
    val raw: String,
    val buildNumber: Long,
    val timestamp: Long
) : Comparable<ParsedCacheCommit> {
    /**
     * Ignores `raw`: build 5 sorts after build 4, and equal builds compare timestamps.
     */
    override fun compareTo(other: ParsedCacheCommit): Int {
        val buildResult = buildNumber.compareTo(other.buildNumber)
        if (buildResult != 0) {
            return buildResult
        }
        return timestamp.compareTo(other.timestamp)
    }
}
