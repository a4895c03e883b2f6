/*
 * A dot-separated integer version that compares numerically part by part, with raw rebuilt from
 * the parsed numbers.
 */
package com.norvavex.bronline.neizzir.activities.main.updates

import kotlin.math.max

data class LauncherVersion private constructor(
    val raw: String,
    private val parts: List<Int>,
) : Comparable<LauncherVersion> {

    /**
     * Missing parts count as 0, so 1.2 compares equal to 1.2.0 even though data-class equals
     * differs. Likewise 1.10 sorts above 1.9.
     */
    override fun compareTo(other: LauncherVersion): Int {
        val size = max(parts.size, other.parts.size)
        for (index in 0 until size) {
            val left = parts.getOrElse(index) { 0 }
            val right = other.parts.getOrElse(index) { 0 }
            if (left != right) {
                return left.compareTo(right)
            }
        }
        return 0
    }

    companion object {
        fun parse(raw: String): LauncherVersion? {
            val clean = raw.trim()
            if (clean.isEmpty()) {
                return null
            }
            val parts = clean.split('.').map { it.trim() }
            if (parts.isEmpty() || parts.any { it.isEmpty() }) {
                return null
            }
            // The return exits parse itself. A part like "01" becomes 1, so raw "1.01" is stored
            // as "1.1".
            val parsed = parts.map { part -> part.toIntOrNull() ?: return null }
            return LauncherVersion(
                raw = parsed.joinToString(separator = "."),
                parts = parsed,
            )
        }
    }
}
