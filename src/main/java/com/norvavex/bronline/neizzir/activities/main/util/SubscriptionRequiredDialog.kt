/*
 * Builds a full-screen modal card entirely in code, stating that a subscription is required and
 * offering one button. `show` needs a live Activity, loads the bold font, then has `createContent`
 * nest root, card, vertical column and the icon, title, subtitle and button. The button runs
 * `onSubscribeClick` and then dismisses the dialog. Back presses and outside touches are ignored,
 * so it closes through the button or `dismiss()`. The `dialog` field is shared by `show`, the
 * button listener and `dismiss`.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.norvavex.bronline.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

class SubscriptionRequiredDialog(
    private val context: Context,
    private val onSubscribeClick: () -> Unit
) {
    private var dialog: Dialog? = null
    private var boldFont: Typeface? = null

    fun show() {
        // Проверяем, что context является Activity и она в рабочем состоянии
        val activity = context as? Activity ?: return
        // Showing a dialog over a finishing or destroyed Activity can throw
        // `WindowManager.BadTokenException`, so the call returns silently instead.
        if (activity.isFinishing || activity.isDestroyed) return

        // This must run before `createContent`, which reads `boldFont` for the title and the
        // button.
        boldFont = ResourcesCompat.getFont(context, R.font.montserrat_extra_bold)

        dialog = Dialog(activity).apply {
            // Android requires window features to be requested before `setContentView`; requesting
            // them afterwards throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setContentView(createContent())

            // The transparent background removes the default dialog frame so the full-size root
            // fills the screen. System dim at 0.7 combines with the root's own dark fill.
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0.7f)
            }
        }
        dialog?.show()
    }

    private fun createContent(): FrameLayout {
        // `createContent` is reached only from `show`, after the `as?` check has passed, so this
        // cast succeeds there.
        val activity = context as Activity

        val root = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#B3000000"))
        }

        val card = MaterialCardView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
                marginStart = dpToPx(24)
                marginEnd = dpToPx(24)
            }
            radius = dpToPx(20).toFloat()
            cardElevation = dpToPx(8).toFloat()
            setCardBackgroundColor(Color.parseColor("#121217"))
            strokeWidth = dpToPx(1)
            strokeColor = Color.parseColor("#1AFFFFFF")
        }

        val cardContent = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24))
            gravity = Gravity.CENTER_HORIZONTAL
        }

        val iconContainer = MaterialCardView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(64), dpToPx(64))
            // A radius of half the 64dp side turns the card into a circle.
            radius = dpToPx(32).toFloat()
            cardElevation = 0f
            setCardBackgroundColor(Color.parseColor("#1AF59E0B"))
        }

        val iconImage = ImageView(activity).apply {
            // `MaterialCardView` is a `FrameLayout`, so the icon needs `FrameLayout` params to be
            // centered inside it.
            layoutParams = FrameLayout.LayoutParams(dpToPx(30), dpToPx(30)).apply {
                gravity = Gravity.CENTER
            }
            setImageResource(R.drawable.neizzir_ic_channel)
            imageTintList = ColorStateList.valueOf(Color.parseColor("#F59E0B"))
        }
        iconContainer.addView(iconImage)
        cardContent.addView(iconContainer)

        val titleView = TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(16)
            }
            text = "Подписка обязательна"
            setTextColor(Color.WHITE)
            textSize = 20f
            typeface = boldFont
            gravity = Gravity.CENTER
        }
        cardContent.addView(titleView)

        val subtitleView = TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(8)
            }
            text = "Подпишитесь на канал, используя тот же аккаунт, с которого создавался ключ"
            setTextColor(Color.parseColor("#808080"))
            textSize = 14f
            gravity = Gravity.CENTER
        }
        cardContent.addView(subtitleView)

        val button = MaterialButton(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(48)
            ).apply {
                topMargin = dpToPx(24)
            }
            text = "Перейти к подписке"
            setIconResource(R.drawable.neizzir19_ic_tg)
            iconTint = ColorStateList.valueOf(Color.parseColor("#0A0A0F"))
            iconSize = dpToPx(18)
            iconPadding = dpToPx(8)
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
            setTextColor(Color.parseColor("#0A0A0F"))
            setBackgroundColor(Color.parseColor("#F59E0B"))
            textSize = 14f
            typeface = boldFont
            isAllCaps = false
            cornerRadius = dpToPx(12)
            elevation = 0f
            stateListAnimator = null
            // The callback runs before dismissal. This path leaves the `dialog` field set, unlike
            // `dismiss()`.
            setOnClickListener {
                onSubscribeClick()
                dialog?.dismiss()
            }
            // Returning false passes the event on to the button's normal handling, so clicks still
            // fire. The listener only adds an 80ms press scale to 97% and back.
            setOnTouchListener { v, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.97f).scaleY(0.97f)
                        .setDuration(80).start()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f)
                        .scaleY(1f).setDuration(80).start()
                }
                false
            }
        }
        cardContent.addView(button)
        card.addView(cardContent)
        root.addView(card)

        return root
    }

    /**
     * Truncates rather than rounds: at density 2.75, 24dp gives 66px, and 1dp at density 1.5 gives
     * 1px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Clearing the reference makes repeated calls, or a call before `show`, do nothing.
     */
    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
