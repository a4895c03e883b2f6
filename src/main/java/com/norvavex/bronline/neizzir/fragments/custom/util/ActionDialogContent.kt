/*
 * Fills a dialog body with one tappable card per action inside a scroll view, then adds an
 * optional close button below it. It runs as a Function1 on the body LinearLayout. It reads the
 * dialog through a shared Ref.ObjectRef, which must be set before any card or the close button is
 * tapped, because every tap first dismisses that dialog.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class ActionDialogContent(
    private val context: Context,
    private val actions: List<LauncherDialogHelper.ActionItem>,
    private val closeText: String?,
    private val dialog: Ref.ObjectRef<AlertDialog?>,
) : Function1<LinearLayout, Unit> {
    override fun invoke(body: LinearLayout) {
        val scroll = ScrollView(context).apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            )
        }
        val stack = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        actions.forEachIndexed { i, action ->
            val card = LauncherDialogHelper.createActionButton(context, action)
            // The first card gets no top margin, and each later card sits 10 dp below the one
            // before it; for example, three actions give two 10 dp gaps. The cast relies on
            // createActionButton giving the card LinearLayout params.
            if (i > 0) {
                (card.layoutParams as LinearLayout.LayoutParams).apply {
                    topMargin = LauncherDialogHelper.dp(context, 10)
                }
            }
            // The dialog is dismissed before the action runs, so the action always sees it closed;
            // an unset reference throws and the action is skipped.
            card.setOnClickListener {
                (dialog.element ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")).dismiss()
                action.onClick.invoke()
            }
            stack.addView(card)
        }
        scroll.addView(stack)
        body.addView(scroll)
        // A null or blank closeText adds no footer, leaving the cards as the only way to close the
        // dialog from this body.
        if (!closeText.isNullOrBlank()) {
            val close = LauncherDialogHelper.createFooterButton(context, closeText, false) {
                (dialog.element ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")).dismiss()
            }
            body.addView(close)
        }
    }
}
