/*
 * Result of resolving a snapshot: a Success with lists of patch files and transitions, or a
 * Failure with a text reason.
 */
package com.norvavex.bronline.neizzir.activities.main.util

sealed class HistoricalSnapshotResolution {
    data class Success(
        val files: List<PatchFileEntry>,
        val transitions: List<PatchTransition>
    ) : HistoricalSnapshotResolution()

    data class Failure(
        val reason: String
    ) : HistoricalSnapshotResolution()
}
