/*
 * Sets the progress dialog's message from a coroutine, switching to the main dispatcher and
 * suspending until the update finishes.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun postRecolorMessage(progress: LauncherDialogHelper.ProgressHandle, t: String) {
    withContext(Dispatchers.Main) { progress.setMessage(t) }
}
