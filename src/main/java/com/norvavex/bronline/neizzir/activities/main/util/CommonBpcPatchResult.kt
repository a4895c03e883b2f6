/*
 * Pairs a patch status with counts of replaced files and scanned entries, both defaulting to zero.
 */
package com.norvavex.bronline.neizzir.activities.main.util

internal data class CommonBpcPatchResult(
    val status: CommonBpcPatchStatus,
    val replacedFiles: Int = 0,
    val scannedEntries: Int = 0
)
