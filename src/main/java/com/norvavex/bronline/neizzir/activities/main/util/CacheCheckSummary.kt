package com.norvavex.bronline.neizzir.activities.main.util

data class CacheCheckSummary(
    val state: CacheValidationState,
    val totalPatchFiles: Int,
    val problems: List<FileCheckResult>,
    val diskProblems: List<FileCheckResult>,
    val outsideManifest: List<FileCheckResult>,
    val localCommit: String? = null,
    val remoteCommit: String? = null,
    val failureReason: String? = null
) {
    /** The files that do not match the manifest, as the launch dialogs list them. */
    val mismatches: List<FileCheckResult>
        get() = problems

    /**
     * Follows the state alone, so it can be true while mismatches is non-empty.
     */
    val allValid: Boolean
        get() = state.allowsLaunch
}
