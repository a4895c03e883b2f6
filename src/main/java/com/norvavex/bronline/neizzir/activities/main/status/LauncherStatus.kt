/*
 * Pairs two optional counts; either may be null when unknown.
 */
package com.norvavex.bronline.neizzir.activities.main.status

data class LauncherStatus(
    val androidIdCount: Int?,
    val onlineCount: Int?
)
