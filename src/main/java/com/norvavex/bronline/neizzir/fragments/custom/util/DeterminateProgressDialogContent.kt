/*
 * Builds a determinate progress dialog body: status text at the top, a progress bar 14 dp below
 * it, a message 12 dp below that, and an optional cancel button. The views come in ready-made and
 * are placed in that order. When a cancel button is made, it is stored in the shared
 * Ref.ObjectRef.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import android.content.Context
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

internal class DeterminateProgressDialogContent(
    private val statusView: TextView,
    private val progressBar: ProgressBar,
    private val messageView: TextView,
    private val cancelText: String?,
    private val cancelButton: Ref.ObjectRef<MaterialButton?>,
    private val context: Context,
    private val onCancel: (() -> Unit)?,
) : Function1<LinearLayout, Unit> {
    override fun invoke(body: LinearLayout) {
        // The status view keeps whatever layout params it already has, while the bar and the
        // message get match-parent width here.
        body.addView(statusView)
        val progressParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = LauncherDialogHelper.dp(context, 14) }
        body.addView(progressBar, progressParams)
        val messageParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = LauncherDialogHelper.dp(context, 12) }
        messageView.layoutParams = messageParams
        body.addView(messageView)
        // The cancel button only calls onCancel and does not close the dialog on its own; a null
        // or blank cancelText leaves cancelButton.element untouched.
        if (!cancelText.isNullOrBlank()) {
            cancelButton.element = LauncherDialogHelper.createFooterButton(context, cancelText, false) {
                onCancel?.invoke()
            }
            body.addView(cancelButton.element)
        }
    }
}
