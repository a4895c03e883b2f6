/*
 * Holds the local version, the remote info and whether an update is needed; mandatory only when
 * needed.
 */
package com.norvavex.bronline.neizzir.activities.main.updates

data class LauncherUpdateCheck(
    val localVersion: LauncherVersion,
    val remoteInfo: RemoteUpdateInfo,
    val requiresUpdate: Boolean,
    internal val preferredMirror: UpdateMirror,
) {
    val requiresMandatoryUpdate: Boolean get() = requiresUpdate && remoteInfo.mandatory
}
