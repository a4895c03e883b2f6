/*
 * Sets the message with no dispatcher switch, so the update runs on the caller's thread.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

private fun setRecolorMessage(progress: LauncherDialogHelper.ProgressHandle, t: String) {
    progress.setMessage(t)
}
