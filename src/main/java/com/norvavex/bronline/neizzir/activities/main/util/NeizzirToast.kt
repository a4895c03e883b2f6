/*
 * Shows short messages either as a programmatically drawn card inside a Toast or as a plain system
 * Toast. Every public overload funnels into the private show. That method drops a null context or
 * blank text and re-posts itself to the main thread when called elsewhere. It then strips a
 * leading check mark and picks an icon and tint from the wording. visibleActivity decides whether
 * the card can be used. If there is no such Activity, or if building or showing the card throws,
 * the plain text Toast is shown instead.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.norvavex.bronline.R
import kotlin.jvm.JvmStatic

// Стилизованный тост (тёмная пилюля с цветной иконкой).
// Не зависит от XML в темах — рисуется программно.
object NeizzirToast {

    private const val ACCENT = "#00E5CC"
    private const val ERROR = "#EF4444"
    private const val MUTED = "#808080"
    private const val SURFACE = "#1A1A1F"
    private const val STROKE = "#2D2D35"

    /**
     * Lower-case fragments matched case-insensitively anywhere in the message, so any text
     * containing one gets the error style unless it starts with a check mark.
     */
    private val errorWords = listOf(
        "ошибк", "не удалось", "не удаётся", "не удается", "недоступ",
        "не найден", "невозможно", "нет доступа"
    )

    @JvmStatic
    fun show(context: Context?, text: CharSequence?, duration: Int = Toast.LENGTH_SHORT) {
        show(context, text, duration, forceError = false)
    }

    /** Shows [text] in the error style, whatever its words. */
    @JvmStatic
    fun showError(context: Context?, text: CharSequence?, duration: Int = Toast.LENGTH_SHORT) {
        show(context, text, duration, forceError = true)
    }

    private fun show(context: Context?, text: CharSequence?, duration: Int, forceError: Boolean) {
        if (context == null) return
        if (text.isNullOrBlank()) return

        // Toasts and views are built here, so work off the main thread is re-posted with the same
        // arguments, and the earlier null and blank checks simply run again there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { show(context, text, duration, forceError) }
            return
        }

        val raw = text.toString().trim()
        // A leading ✓ or ✔ marks success and is removed from the text, e.g. "✓ Saved" becomes
        // "Saved". The mark is removed even when the plain fallback Toast is used.
        val explicitSuccess = raw.startsWith("✓") || raw.startsWith("✔")
        val cleanText = if (explicitSuccess) raw.drop(1).trim() else raw
        val activity = visibleActivity(context)

        if (activity == null) {
            // Нет видимой Activity — показываем обычный системный Toast.
            Toast.makeText(context.applicationContext ?: context, cleanText, duration).show()
            return
        }

        // && binds tighter than ||, so forceError always sets the flag, while the word scan runs
        // only when there is no success mark.
        val isError = forceError || !explicitSuccess &&
            errorWords.any { cleanText.contains(it, ignoreCase = true) }
        val (iconRes, color) = when {
            explicitSuccess -> R.drawable.neizzir19_ic_check to ACCENT
            isError -> R.drawable.neizzir20_ic_warning to ERROR
            else -> R.drawable.neizzir20_ic_info to MUTED
        }

        // Any exception while building the card or showing the Toast is swallowed and replaced by
        // a plain text Toast with the same duration.
        runCatching {
            Toast(activity.applicationContext).apply {
                this.duration = duration
                view = card(activity, cleanText, iconRes, Color.parseColor(color))
            }.show()
        }.onFailure {
            Toast.makeText(activity.applicationContext, cleanText, duration).show()
        }
    }

    @JvmStatic
    fun show(context: Context?, sequence: CharSequence?) {
        show(context, sequence, Toast.LENGTH_SHORT)
    }

    /**
     * Converts dp to pixels and truncates the result, e.g. 14 dp at density 2.75 gives 38.5, which
     * becomes 38 px.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    /**
     * Builds a horizontal row: an 18 dp tinted icon with a 10 dp gap, then white text of at most 6
     * lines and 300 dp wide. The row sits on a rounded, stroked background. If the font fails to
     * load, the default typeface is kept.
     */
    private fun card(
        context: Context,
        message: String,
        iconRes: Int,
        tint: Int
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(context, 14), dp(context, 11), dp(context, 16), dp(context, 11))
        background = GradientDrawable().apply {
            setColor(Color.parseColor(SURFACE))
            cornerRadius = dp(context, 14).toFloat()
            setStroke(dp(context, 1), Color.parseColor(STROKE))
        }

        addView(
            ImageView(context).apply {
                setImageResource(iconRes)
                imageTintList = ColorStateList.valueOf(tint)
            },
            LinearLayout.LayoutParams(dp(context, 18), dp(context, 18)).apply {
                marginEnd = dp(context, 10)
            }
        )

        addView(
            TextView(context).apply {
                this.text = message
                textSize = 13f
                setTextColor(Color.WHITE)
                maxLines = 6
                maxWidth = dp(context, 300)
                runCatching {
                    typeface = ResourcesCompat.getFont(context, R.font.muller_bold)
                }
            }
        )
    }

    /**
     * Walks the baseContext chain until it reaches an Activity or a context that is not a
     * ContextWrapper. It stops at the first Activity, which is returned only if it is not
     * finishing or destroyed. A LifecycleOwner must also be at least STARTED, and activities
     * without a lifecycle count as ready.
     */
    private fun visibleActivity(context: Context): Activity? {
        var current: Context? = context
        while (true) {
            val candidate = current ?: return null
            if (candidate is Activity) {
                val lifecycleReady = (candidate as? LifecycleOwner)
                    ?.lifecycle
                    ?.currentState
                    ?.isAtLeast(Lifecycle.State.STARTED)
                    ?: true
                return candidate.takeIf {
                    !it.isFinishing && !it.isDestroyed && lifecycleReady
                }
            }
            current = (candidate as? ContextWrapper)?.baseContext
        }
    }
}
