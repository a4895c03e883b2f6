/*
 * Builds the styled Android views for a dark shop screen in code instead of XML layouts. A fixed
 * palette of ARGB ints and a dp converter feed the drawable factories (rounded, ripple,
 * gradients). Those drawables are combined into text, icon and row widgets, and the larger pieces
 * (action, segmented, item) are assembled from them. The only shared state is the Context and two
 * lazily loaded fonts. Each clickable row built here is passed through asButton, so accessibility
 * services report it as a button.
 */
package com.norvavex.bronline.neizzir.shop

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.norvavex.bronline.R
import kotlin.math.roundToInt

/**
 * Holds no view state of its own: every factory call returns a new view or drawable, so results
 * can't be shared between parents.
 */
class NeizzirShopViews(private val context: Context) {
    /**
     * Chooses the background drawable and foreground color pair in action.
     */
    enum class Style { PRIMARY, SECONDARY, TINTED, DANGER }

    /**
     * Hex literals above Int.MAX_VALUE are typed as Long in Kotlin, hence toInt(); field fits in
     * an Int and needs no conversion.
     */
    val background = 0xFF0A0A0F.toInt(); val surface = 0xFF1A1A1F.toInt(); val field = 0x0DFFFFFF
    val stroke = 0x1AFFFFFF.toInt(); val divider = 0xFF2D2D35.toInt(); val text = 0xFFFFFFFF.toInt()
    val muted = 0xFF808080.toInt(); val subtle = 0xFF606060.toInt(); val hint = 0xFF505050.toInt()
    val chevron = 0xFF404040.toInt(); val accent = 0xFF00E5CC.toInt(); val onAccent = 0xFF0A0A0F.toInt()
    val notice = 0xFFF59E0B.toInt(); val error = 0xFFEF4444.toInt(); val success = 0xFF10B981.toInt()
    val blue = 0xFF3B82F6.toInt(); val violet = 0xFF8B5CF6.toInt(); val purple = 0xFFA855F7.toInt()
    val cyan = 0xFF06B6D4.toInt(); val pink = 0xFFEC4899.toInt()

    /**
     * Lazy, so a font is loaded on first use by a strong label or heading, not when the class is
     * built.
     */
    private val fontBold by lazy { ResourcesCompat.getFont(context, R.font.muller_bold) }
    private val fontHeavy by lazy { ResourcesCompat.getFont(context, R.font.montserrat_extra_bold) }
    /**
     * Multiplies by screen density and rounds, e.g. 16 dp at density 2.75 gives 44 px.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    // Replaces the alpha channel of the color with the given value.
    fun alpha(color: Int, value: Int): Int = (color and 0x00FFFFFF) or (value shl 24)
    /**
     * Radius is in dp; the stroke, 1 dp wide, is added only when strokeColor is non-null.
     */
    fun rounded(color: Int = surface, radius: Int = 16, strokeColor: Int? = null): GradientDrawable = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radius).toFloat(); strokeColor?.let { setStroke(dp(1), it) }
    }

    /**
     * The mask is an opaque shape with the same radius, which keeps the touch ripple inside the
     * rounded corners; radius should match the base's radius.
     */
    fun ripple(base: Drawable, radius: Int = 16): Drawable =
        RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), base, rounded(0xFFFFFFFF.toInt(), radius))

    /**
     * Shorthand that builds the rounded base and wraps it in a ripple with one radius.
     */
    fun ripple(color: Int = surface, radius: Int = 16, strokeColor: Int? = null): Drawable =
        ripple(rounded(color, radius, strokeColor), radius)

    /**
     * Stacks a radial glow over the stroked base; the glow is centered at the top-right corner
     * (fractions 1, 0) and fades to transparent over 260 dp.
     */
    fun windowBackground(): Drawable {
        val base = rounded(background, 24, stroke)
        val glow = GradientDrawable().apply { gradientType = GradientDrawable.RADIAL_GRADIENT; gradientRadius = dp(260).toFloat(); setGradientCenter(1f, 0f); colors = intArrayOf(0x2600E5CC, 0x00000000); cornerRadius = dp(24).toFloat() }
        return LayerDrawable(arrayOf(base, glow))
    }

    /**
     * Diagonal top-left to bottom-right gradient whose alpha drops across three stops, with a 1 dp
     * stroke.
     */
    fun accentGradient(radius: Int = 20): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TL_BR, intArrayOf(0x2600E5CC, 0x1203D6C2, 0x0800E5CC),
    ).apply { cornerRadius = dp(radius).toFloat(); setStroke(dp(1), 0x3300E5CC) }

    fun column(): LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    fun row(): LinearLayout = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    /**
     * Size is in sp; strong switches to the bold font, and every label gets 2 dp of extra line
     * spacing.
     */
    fun label(value: CharSequence, size: Int = 14, strong: Boolean = false, color: Int = text): TextView = TextView(context).apply {
        text = value; textSize = size.toFloat(); setTextColor(color); if (strong) typeface = fontBold
        setLineSpacing(dp(2).toFloat(), 1f)
    }

    /**
     * Passes strong = false, then sets the heavy font directly, so the bold font is never loaded
     * for headings.
     */
    fun heading(value: CharSequence, size: Int = 22, color: Int = text): TextView = label(value, size, strong = false, color).apply { typeface = fontHeavy }

    fun section(value: String): TextView = label(value, 13, strong = true, muted).apply { setPadding(dp(4), 0, 0, 0) }

    fun icon(res: Int, tint: Int, size: Int = 24): ImageView = ImageView(context).apply {
        setImageResource(res); imageTintList = ColorStateList.valueOf(tint)
        layoutParams = FrameLayout.LayoutParams(dp(size), dp(size), Gravity.CENTER)
    }

    /**
     * A decorative icon on a faint square, e.g. alpha(accent, 26) gives 0x1A00E5CC; the icon is
     * 55% of the chip, 44 dp giving 24 dp, and the chip is hidden from accessibility.
     */
    fun chip(res: Int, tint: Int, size: Int = 44): FrameLayout = FrameLayout(context).apply {
        background = rounded(alpha(tint, 26), 12); addView(icon(res, tint, (size * .55f).roundToInt()))
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size)); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * The pill takes the text color at alpha 31, so badge and text always share a hue.
     */
    fun badge(value: String, color: Int): TextView = label(value, 11, true, color).apply {
        background = rounded(alpha(color, 31), 12); setPadding(dp(10), dp(4), dp(10), dp(4))
    }

    fun spinnerColor(): ColorStateList = ColorStateList.valueOf(accent)

    /**
     * The when returns a Pair, destructured into background and foreground; the foreground tints
     * both the optional icon and the label.
     */
    fun action(
        value: String, style: Style = Style.SECONDARY, iconRes: Int? = null, onClick: () -> Unit,
    ): View {
        val (bg, fg) = when (style) {
            Style.PRIMARY -> ripple(
                GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xFF00D4BB.toInt(), accent)).apply { cornerRadius = dp(12).toFloat() },
                12,
            ) to onAccent
            Style.TINTED -> ripple(alpha(accent, 26), 12) to accent
            Style.DANGER -> ripple(alpha(error, 20), 12, alpha(error, 64)) to error
            Style.SECONDARY -> ripple(field, 12, stroke) to text
        }
        return row().apply {
            // minimumHeight of 48 dp keeps a comfortable touch target even with short text.
            gravity = Gravity.CENTER; minimumHeight = dp(48); setPadding(dp(14), dp(10), dp(14), dp(10)); background = bg
            iconRes?.let { res -> addView(ImageView(context).apply { setImageResource(res); imageTintList = ColorStateList.valueOf(fg) }, LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(8) }) }
            addView(label(value, 14, true, fg).apply { gravity = Gravity.CENTER })
            // The description repeats the label so the whole row is read as one button.
            contentDescription = value; asButton(this); setOnClickListener { onClick() }
        }
    }

    /**
     * Every option gets weight 1 and zero width, so the options share the row equally. Clicking
     * the active option does nothing. The row does not restyle itself, so a new selection only
     * shows once the caller rebuilds it. A selected index outside the list leaves every option
     * inactive.
     */
    fun segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit): View = row().apply {
        background = rounded(field, 14); setPadding(dp(4), dp(4), dp(4), dp(4))
        options.forEachIndexed { index, title ->
            val active = index == selected
            addView(label(title, 13, true, if (active) onAccent else muted).apply {
                gravity = Gravity.CENTER; minHeight = dp(40); setPadding(dp(8), 0, dp(8), 0); maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // Inactive options use a ripple over a fully transparent base (color 0).
                background = if (active) rounded(accent, 12) else ripple(0, 12)
                contentDescription = title; isSelected = active; asButton(this)
                setOnClickListener { if (!active) onSelect(index) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /**
     * top is in dp; wrap chooses WRAP_CONTENT width instead of MATCH_PARENT, and the height always
     * wraps.
     */
    fun attach(parent: LinearLayout, view: View, top: Int = 0, wrap: Boolean = false) {
        val width = if (wrap) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT
        parent.addView(view, LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) })
    }

    fun card(): LinearLayout = column().apply { setPadding(dp(16), dp(16), dp(16), dp(16)); background = rounded(surface, 16) }
    /**
     * -1 is MATCH_PARENT; attachLine replaces these params with its own to add a top margin.
     */
    fun line(): View = View(context).apply { setBackgroundColor(divider); layoutParams = LinearLayout.LayoutParams(-1, dp(1)) }
    fun attachLine(parent: LinearLayout, top: Int = 14) {
        parent.addView(line(), LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(top) })
    }

    /**
     * Splits the width 1 : 1.4 between name and value, and the value can be selected for copying.
     */
    fun detail(name: String, value: String, valueColor: Int = text): View = row().apply {
        addView(label(name, 13, color = subtle), LinearLayout.LayoutParams(0, -2, 1f))
        addView(label(value, 13, true, valueColor).apply { gravity = Gravity.END; setTextIsSelectable(true) }, LinearLayout.LayoutParams(0, -2, 1.4f).apply { marginStart = dp(12) })
    }

    /**
     * The secondary line is added 2 dp below the title only when it is non-null and not blank.
     */
    fun headline(
        iconRes: Int, tint: Int, title: String, secondary: String?,
        secondaryColor: Int = subtle, titleSize: Int = 15,
    ): LinearLayout = row().apply {
        addView(chip(iconRes, tint))
        addView(column().apply { attach(this, label(title, titleSize, true)); if (!secondary.isNullOrBlank()) attach(this, label(secondary, 12, color = secondaryColor), 2) }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(14) })
    }

    /**
     * Extends the headline row with an optional trailing label and a chevron. The description
     * joins the non-null parts with ". ", e.g. "Gold. 100 coins. 5". A blank secondary is still
     * part of that text, even though headline does not show it.
     */
    fun item(
        title: String, secondary: String, iconRes: Int, tint: Int = accent,
        secondaryColor: Int = subtle, trailing: String? = null, onClick: () -> Unit,
    ): View = headline(iconRes, tint, title, secondary, secondaryColor).apply {
        minimumHeight = dp(76); setPadding(dp(16), dp(14), dp(12), dp(14)); background = ripple(surface, 16)
        trailing?.let { addView(label(it, 13, true, accent), LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) }) }
        addView(ImageView(context).apply { setImageResource(R.drawable.neizzir19_ic_chevron); imageTintList = ColorStateList.valueOf(chevron); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginStart = dp(6) })
        contentDescription = listOfNotNull(title, secondary, trailing).joinToString(". "); asButton(this); setOnClickListener { onClick() }
    }

    /**
     * The ripple has no mask layer, so it is bounded by the oval content.
     */
    fun roundButton(iconRes: Int, description: String, onClick: () -> Unit): ImageButton = ImageButton(context).apply {
        setImageResource(iconRes); imageTintList = ColorStateList.valueOf(text); contentDescription = description
        scaleType = ImageView.ScaleType.FIT_CENTER; setPadding(dp(10), dp(10), dp(10), dp(10))
        background = RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF),
            GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(field) }, null,
        )
        setOnClickListener { onClick() }
    }

    /**
     * Used by action, segmented and item. It makes the view clickable and focusable, then reports
     * it with the Button class name.
     */
    private fun asButton(view: View) {
        view.isClickable = true
        view.isFocusable = true
        // Announce the view as a button to accessibility services.
        view.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Button::class.java.name
            }
        }
    }
}
