/*
 * Builds and shows a premium-required notice entirely in code. The layout is a centered column
 * with a crown chip, a badge, a heading, a message naming the feature, and two equal-width
 * buttons. A weak reference to the last dialog keeps a second notice from opening while one is
 * still visible. The store button closes the notice before opening the shop dialog.
 */
package com.norvavex.bronline.neizzir.shop

import android.app.Dialog
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.norvavex.bronline.R
import java.lang.ref.WeakReference

object NeizzirPremiumNotice {

    /**
     * Held weakly so that a closed dialog, and through it its activity, can still be
     * garbage-collected.
     */
    private var shown: WeakReference<Dialog>? = null

    fun show(activity: FragmentActivity, feature: String = "Эта функция") {
        // Showing a dialog on a finishing or destroyed activity fails, so the call returns without
        // doing anything.
        if (activity.isFinishing || activity.isDestroyed) return
        // Only one notice on screen at a time
        if (shown?.get()?.isShowing == true) return
        val ui = NeizzirShopViews(activity)
        val shell = Dialog(activity)
        val man = ui.column().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            background = ui.windowBackground()
            setPadding(ui.dp(22), ui.dp(24), ui.dp(22), ui.dp(20))
        }
        man.addView(ui.chip(R.drawable.neizzir_shop_ic_crown, ui.accent, 56))
        ui.attach(man, ui.badge("PREMIUM", ui.accent), 14, wrap = true)

        ui.attach(man, ui.heading("Нужен Premium-доступ", 19).apply {
            gravity = Gravity.CENTER
        }, 10)
        ui.attach(man, ui.label("$feature работает только с Premium-доступом.", 13, color = ui.muted).apply {
            gravity = Gravity.CENTER
        }, 8)

        val buttons = ui.row()
        // Zero width with weight 1 splits the row evenly between the two buttons.
        buttons.addView(ui.action("Понятно") { shell.dismiss() },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(
            ui.action("В магазин", NeizzirShopViews.Style.PRIMARY, R.drawable.neizzir_shop_ic_crown) {
                shell.dismiss()
                NeizzirShopDialog.show(activity)
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = ui.dp(8)
            }
        )
        ui.attach(man, buttons, 20)

        shell.requestWindowFeature(Window.FEATURE_NO_TITLE)
        shell.setContentView(man)
        // A transparent window background lets the column's own background show instead of the
        // default frame.
        shell.window?.setBackgroundDrawableResource(android.R.color.transparent)
        shell.show()
        // Width is the screen width minus 48dp, capped at 400dp; for example, a 360dp screen gives
        // 312dp and a 500dp screen gives 400dp.
        shell.window?.setLayout(
            (activity.resources.displayMetrics.widthPixels - ui.dp(48)).coerceAtMost(ui.dp(400)),
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        shown = WeakReference(shell)
    }
}
