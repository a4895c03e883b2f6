/*
 * Updates progress on the caller's thread, with the same "processed d / t" label as the suspend
 * variant.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

private fun setRecolorProgress(progress: LauncherDialogHelper.ProgressHandle, d: Int, t: Int) {
    progress.setProgress(d, t, "Обработано $d / $t...")
}
