/*
 * Reports recolor progress from a coroutine, switching to the main dispatcher for the dialog
 * update.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun postRecolorProgress(progress: LauncherDialogHelper.ProgressHandle, d: Int, t: Int) {
    // The label reads "processed d / t": d=3 and t=10 give "Обработано 3 / 10...".
    withContext(Dispatchers.Main) { progress.setProgress(d, t, "Обработано $d / $t...") }
}
