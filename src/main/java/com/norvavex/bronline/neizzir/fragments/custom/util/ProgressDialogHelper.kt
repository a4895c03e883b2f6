/*
 * Builds a modal progress dialog in code: an AlertDialog with a transparent window that holds a
 * rounded card with a spinning indicator, a title and a message line. The message TextView carries
 * a tag, so updateMessage can find it later through the window's decor view and change its text
 * while the dialog stays open. Callers keep the Dialog that show returns and pass it to
 * updateMessage and dismiss. dismiss closes the dialog only while it is showing, so a second call
 * does nothing.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirFonts
import com.google.android.material.card.MaterialCardView

/**
 * Хелпер для создания диалогов с прогрессом.
 */
object ProgressDialogHelper {

    /**
     * Links the message view made in show to the lookup in updateMessage, so both must use this
     * same value.
     */
    private const val MESSAGE_TAG = "progress_dialog_message"

    fun show(context: Context, title: String = "Установка", message: String = "Упаковка файлов..."): Dialog {
        val density = context.resources.displayMetrics.density
        // Converts dp to pixels and drops the fraction, e.g. 32 dp at density 2.75 gives 88 px.
        fun dp(value: Int) = (value * density).toInt()

        val dialog = AlertDialog.Builder(context).create()
        // Back presses and taps outside the dialog cannot close it, so only dismiss removes it.
        dialog.setCancelable(false)
        // Without a transparent window background the default dialog frame would show around the
        // rounded card.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val cardWrap = MaterialCardView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(dp(32), dp(48), dp(32), dp(48)) }
            radius = 24f * density
            cardElevation = 12f * density
            setCardBackgroundColor(Color.parseColor("#1A1A1F"))
            strokeWidth = dp(1)
            strokeColor = Color.parseColor("#2D2D35")
        }

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(dp(32), dp(28), dp(32), dp(28))
        }

        val progressBar = ProgressBar(context).apply {
            isIndeterminate = true
            indeterminateTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#00E5CC"))
            layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
        }
        root.addView(progressBar)

        val titleView = TextView(context).apply {
            text = title
            textSize = 18f
            setTextColor(Color.WHITE)
            typeface = NeizzirFonts.bold(context)
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(20)
            }
        }
        root.addView(titleView)

        val messageView = TextView(context).apply {
            text = message
            // updateMessage finds this view by its tag, so changing or removing the tag stops
            // message updates.
            tag = MESSAGE_TAG
            textSize = 14f
            setTextColor(Color.parseColor("#808080"))
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            }
        }
        root.addView(messageView)

        cardWrap.addView(root)
        dialog.setView(cardWrap)
        // The dialog is shown before it is returned, so its views are already attached when
        // updateMessage looks them up.
        dialog.show()
        return dialog
    }

    /**
     * Does nothing when the dialog is not an AlertDialog or when the message view is not found.
     */
    fun updateMessage(dialog: Dialog, message: String) {
        (dialog as? AlertDialog)?.window?.decorView
            ?.findViewWithTag<TextView>(MESSAGE_TAG)?.text = message
    }

    fun dismiss(dialog: Dialog) {
        if (dialog.isShowing) dialog.dismiss()
    }
}
