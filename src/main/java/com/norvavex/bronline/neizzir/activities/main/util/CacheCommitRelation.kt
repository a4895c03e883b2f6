/*
 * Enumerates four relations between commits: exact, local newer, local older, unknown.
 */
package com.norvavex.bronline.neizzir.activities.main.util

enum class CacheCommitRelation {
    EXACT,
    LOCAL_NEWER,
    LOCAL_OLDER,
    UNKNOWN
}
