/*
 * Sorts indexes into ApiConfig.API_BASES by priority: bases starting with preferredBase come
 * first, then the current MirrorState.apiIndex, then all others.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import com.norvavex.bronline.neizzir.fragments.sborks.config.ApiConfig
import com.norvavex.bronline.neizzir.fragments.sborks.config.MirrorState

private class PreferredBaseMirrorComparator(
    private val preferredBase: String
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val baseA = ApiConfig.API_BASES[a]
        val baseB = ApiConfig.API_BASES[b]

        fun priority(base: String, index: Int): Int = when {
            base.startsWith(preferredBase) -> 0
            index == MirrorState.apiIndex -> 1
            else -> 2
        }

        // A lower priority sorts earlier, so a preferred base (0) beats the current mirror (1).
        // Two indexes with the same priority compare equal.
        return compareValues(priority(baseA, a), priority(baseB, b))
    }
}
