package com.norvavex.bronline.neizzir.activities.main.util

data class CacheCheckSummary(
    val state: CacheValidationState,
    val checked: Int,
    val mismatches: List<FileCheckResult>,
    val criticalMismatches: List<FileCheckResult>,
    val pendingPatches: List<FileCheckResult>,
    val localCommit: String? = null,
    val remoteCommit: String? = null,
    val errorMessage: String? = null
) {
    /**
     * Follows the state alone, so it can be true while mismatches is non-empty.
     */
    val allValid: Boolean
        get() = state.allowsLaunch
}
