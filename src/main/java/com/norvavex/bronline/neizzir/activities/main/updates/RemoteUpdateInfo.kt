/*
 * The remote side's advertised version and whether installing it is mandatory.
 */
package com.norvavex.bronline.neizzir.activities.main.updates

data class RemoteUpdateInfo(
    val version: LauncherVersion,
    val mandatory: Boolean,
)
