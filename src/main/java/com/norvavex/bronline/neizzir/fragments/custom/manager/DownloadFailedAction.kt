/*
 * Suspending callable that dismisses the given progress handle first and then shows a fixed toast
 * through the manager, so the dialog is gone before the message appears.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

private class DownloadFailedAction(
    private val manager: AccessoriesManager,
    private val progress: LauncherDialogHelper.ProgressHandle,
) {
    suspend operator fun invoke() {
        progress.dismiss()
        manager.toast("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0432\u0441\u0435 \u0444\u0430\u0439\u043b\u044b")
    }
}
