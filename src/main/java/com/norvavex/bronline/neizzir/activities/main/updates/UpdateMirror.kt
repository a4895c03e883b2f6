/*
 * Groups a mirror's id with the URL for its version info and the URL of its APK.
 */
package com.norvavex.bronline.neizzir.activities.main.updates

data class UpdateMirror(
    val id: String,
    val versionUrl: String,
    val apkUrl: String
)
