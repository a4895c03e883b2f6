package com.norvavex.bronline.neizzir.fragments.custom.util

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

internal class BusyDialogContent(
    private val spinner: ProgressBar,
    private val context: Context,
    private val statusView: TextView,
    private val messageView: TextView,
    private val cancelText: String?,
    private val cancelButton: Ref.ObjectRef<MaterialButton?>,
    private val onCancel: (() -> Unit)?,
) : Function1<LinearLayout, Unit> {
    override fun invoke(body: LinearLayout) {
        body.gravity = Gravity.CENTER_HORIZONTAL
        body.addView(
            spinner,
            LinearLayout.LayoutParams(LauncherDialogHelper.dp(context, 40), LauncherDialogHelper.dp(context, 40)),
        )
        val statusParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = LauncherDialogHelper.dp(context, 18)
        }
        statusView.layoutParams = statusParams
        body.addView(statusView)
        val messageParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = LauncherDialogHelper.dp(context, 8) }
        messageView.layoutParams = messageParams
        body.addView(messageView)
        // With a null or blank cancelText no button is made and cancelButton.element is left as it
        // was. The button's tap only calls onCancel and does not dismiss the dialog itself.
        if (!cancelText.isNullOrBlank()) {
            cancelButton.element = LauncherDialogHelper.createFooterButton(context, cancelText, false) {
                onCancel?.invoke()
            }
            body.addView(cancelButton.element)
        }
    }
}
