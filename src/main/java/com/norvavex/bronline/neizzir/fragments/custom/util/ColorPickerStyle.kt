/*
 * Restyles an AmbilWarnaDialog's AlertDialog after it is shown. The dialog gets a rounded dark
 * window background, and its stock button bar is swapped for two custom buttons placed inside the
 * picker's own view container. Each custom button forwards its clicks to the original dialog
 * button, so the picker's callbacks keep working. The view tag on the added row stops a second
 * call from adding the buttons again.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirFonts

import yuku.ambilwarna.AmbilWarnaDialog
import yuku.ambilwarna.R

object ColorPickerStyle {

    fun show(picker: AmbilWarnaDialog) {
        // The dialog has to be shown first, because AlertDialog builds its content then; before
        // that, getButton and findViewById return null and apply would return early.
        picker.show()
        apply(picker.dialog)
    }

    private fun apply(dialog: android.app.AlertDialog?) {
        val alertDialog = dialog ?: return
        val ctx = alertDialog.context
        val density = ctx.resources.displayMetrics.density

        // Truncates toward zero, so with density 2.75, dp(14) is 38 px and dp(1) is 2 px.
        fun dp(value: Int): Int = (value * density).toInt()

        // The InsetDrawable shrinks the visible card by dp(16) on each side, leaving a margin
        // around the rounded corners.
        alertDialog.window?.setBackgroundDrawable(
            InsetDrawable(
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(20).toFloat()
                    setColor(Color.parseColor("#121217"))
                    // coerceAtLeast keeps the stroke visible on low-density screens, where dp(1)
                    // truncates to 0 (density 0.75 gives 0, raised to 1).
                    setStroke(dp(1).coerceAtLeast(1), Color.parseColor("#1AFFFFFF"))
                },
                dp(16)
            )
        )

        // If any of these views is missing, the method stops with only the window background
        // restyled.
        val positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE) ?: return
        val negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE) ?: return
        val container = alertDialog.findViewById<RelativeLayout>(R.id.ambilwarna_viewContainer) ?: return
        // Styled buttons were already added to this dialog
        if (container.findViewWithTag<View>(TAG) != null) return

        val insetView = container.findViewById<View>(R.id.ambilwarna_alphaCheckered)
        // Aligns the row's right edge with the alpha strip when it is shown, and otherwise with
        // the hue bar, so the row spans the picker's full width.
        val rightAnchor = if (insetView?.visibility == View.VISIBLE) {
            R.id.ambilwarna_alphaCheckered
        } else {
            R.id.ambilwarna_viewHue
        }

        val row = LinearLayout(ctx).apply {
            tag = TAG
            orientation = LinearLayout.HORIZONTAL
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                addRule(RelativeLayout.BELOW, R.id.ambilwarna_state)
                addRule(RelativeLayout.ALIGN_LEFT, R.id.ambilwarna_viewSatBri)
                addRule(RelativeLayout.ALIGN_RIGHT, rightAnchor)
                topMargin = dp(14)
                bottomMargin = dp(4)
            }
        }

        // Width 0 with weight 1 splits the row evenly; the negative button goes on the left.
        row.addView(
            button(ctx, density, negative.text, primary = false, target = negative),
            LinearLayout.LayoutParams(0, dp(44), 1f),
        )
        row.addView(
            button(ctx, density, positive.text, primary = true, target = positive),
            LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(8) },
        )
        container.addView(row)

        // Hide the dialog's original button bar
        (positive.parent as? View)?.let { buttonRow ->
            buttonRow.visibility = View.GONE
            (buttonRow.parent as? ScrollView)?.visibility = View.GONE
        }
    }

    private fun button(
        ctx: Context,
        density: Float,
        label: CharSequence,
        primary: Boolean,
        target: View,
    ): TextView = TextView(ctx).apply {
        fun dp(value: Int): Int = (value * density).toInt()
        text = label
        gravity = Gravity.CENTER
        textSize = 14f
        maxLines = 1
        includeFontPadding = false
        typeface = NeizzirFonts.bold(ctx)
        setTextColor(Color.parseColor(if (primary) "#0A0A0F" else "#FFFFFF"))
        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(12).toFloat()
            setColor(Color.parseColor(if (primary) "#00E5CC" else "#1A1A1F"))
            setStroke(dp(1).coerceAtLeast(1), Color.parseColor(if (primary) "#00E5CC" else "#2D2D35"))
        }
        this.background = RippleDrawable(
            ColorStateList.valueOf(Color.parseColor("#33FFFFFF")),
            background,
            background,
        )
        isClickable = true
        isFocusable = true
        // Delegating to the original button keeps its listener and the dialog's own dismiss
        // handling.
        setOnClickListener { target.performClick() }
    }

    private const val TAG = "neizzir_color_picker_buttons"
}
