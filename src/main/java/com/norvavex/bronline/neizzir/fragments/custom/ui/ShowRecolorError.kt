/*
 * Ends a failed recolor run by dismissing the progress dialog and showing the exception message in
 * a toast.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.content.Context

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

private fun showRecolorError(progress: LauncherDialogHelper.ProgressHandle, ctx: Context, e: java.lang.Exception) {
    progress.dismiss()
    // String interpolation prints a null message as the text "null".
    NeizzirToast.show(ctx, "Ошибка: ${e.message}", 1)
}
