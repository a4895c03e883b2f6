/*
 * Resolves a download endpoint for a preview path and hands it to the fragment's playback, or
 * closes the dialog when no endpoint is found.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.content.Context

import androidx.appcompat.app.AlertDialog
import androidx.media3.exoplayer.ExoPlayer

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkRuntime

import kotlin.jvm.internal.Ref

private suspend fun resolveAndPlayPreview(ctx: Context, dialog: AlertDialog, path: String, exo: ExoPlayer, attemptedFallback: Ref.BooleanRef) {
    // Any exception from the router is handled the same way as a missing endpoint.
    val endpoint = try {
        NetworkRuntime.router.resolveEndpointForDownload(
            EndpointGroup.KOLSON,
            path,
        )
    } catch (e: Throwable) {
        null
    }
    if (endpoint == null) {
        // Shows a "video unavailable" toast and dismisses the dialog, then returns without
        // starting playback.
        NeizzirToast.show(ctx, "Видео недоступно", 0)
        dialog.dismiss()
        return
    }
    // The player, dialog and fallback flag pass through unchanged; only the resolved endpoint is
    // added.
    CustomSbFragment.playPreviewAnimation(path, exo, attemptedFallback, ctx, dialog, endpoint)
}
