/*
 * Sets the progress for one finished file; index is zero-based, so for index 2 of five files it
 * sets done=3, total=5 and a label ending in "3 / 5".
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomFile

private class ProgressUpdateAction(
    private val progress: LauncherDialogHelper.ProgressHandle,
    private val index: Int,
    private val toDownload: List<RemoteCustomFile>,
) {
    suspend operator fun invoke() {
        progress.setProgress(
            done = index + 1,
            total = toDownload.size,
            currentFile = "\u0417\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e ${index + 1} / ${toDownload.size}",
        )
    }
}
