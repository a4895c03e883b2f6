/*
 * Enumerates the five outcomes a patch attempt can report, including success and four failure
 * cases.
 */
package com.norvavex.bronline.neizzir.activities.main.util

internal enum class CommonBpcPatchStatus {
    PATCHED,
    NO_EXTERNAL_DIR,
    MISSING_ARCHIVE,
    INVALID_ARCHIVE,
    NO_MATCHES
}
