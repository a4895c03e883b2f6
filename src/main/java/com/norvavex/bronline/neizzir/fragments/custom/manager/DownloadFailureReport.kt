/*
 * Handles a failed install by closing the progress dialog first and then toasting the exception
 * message, which prints as "null" when the exception has none.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

internal fun reportDownloadFailure(
    progress: LauncherDialogHelper.ProgressHandle,
    manager: AccessoriesManager,
    e: Exception
) {
    progress.dismiss()
    manager.toast("Ошибка установки: ${e.message}")
}
