/*
 * Ends a successful recolor run: it dismisses the progress dialog, then shows a toast with the
 * processed tile count.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.content.Context

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.map.MapRecolorer
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

private fun showRecolorDone(progress: LauncherDialogHelper.ProgressHandle, ctx: Context, result: MapRecolorer.Result) {
    progress.dismiss()
    // The toast reads "map recolored: N tiles"; a processedCount of 42 shows 42.
    NeizzirToast.show(ctx, "Карта перекрашена: ${result.processedCount} тайлов", 1)
}
