/*
 * Text helpers for the View-based screens: thousands grouping for prices, turning the game's
 * {RRGGBB} colour codes and HTML into styled Spanned text, full-screen flags, a span that forces a
 * bold typeface, and item previews that the engine renders into an ImageView and that are cached
 * by model id.
 */
package com.norvavex.bronline.game.gui

import android.graphics.Bitmap
import android.graphics.Typeface
import android.text.Html
import android.text.Spanned
import android.text.TextPaint
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.ImageView
import androidx.collection.ArrayMap
import com.norvavex.bronline.game.GameRender

/** 1699000 -> "1 699 000". */
fun getPriceWithSpaces(price: Int): String = groupThousands(price, ' ')

/** 1699000 -> "1.699.000". */
fun getPriceWithDot(price: Int): String = groupThousands(price, '.')

private fun groupThousands(value: Int, separator: Char): String {
    // Widening to Long before abs keeps Int.MIN_VALUE from overflowing. The sign is added back
    // after grouping.
    val digits = Math.abs(value.toLong()).toString()
    // Groups from the right: "1699000" reversed is "0009961", which chunks into 000, 996 and 1,
    // then joins and reverses back to "1 699 000".
    val grouped = digits.reversed().chunked(3).joinToString(separator.toString()).reversed()
    return if (value < 0) "-$grouped" else grouped
}

/** The game's colour codes in text ("{FF0000}красный") as coloured text. */
fun String.transformColors(): Spanned {
    var open = false
    val html = StringBuilder()
    // Newlines become <br> first, because Html.fromHtml would otherwise fold them into spaces.
    var rest = this.replace("\n", "<br>")
    val code = Regex("\\{([0-9A-Fa-f]{6})\\}")
    while (true) {
        val match = code.find(rest) ?: break
        html.append(rest, 0, match.range.first)
        // Each new code closes the previous colour, so colours never nest: "a{FF0000}b{00FF00}c"
        // gives a, then b in #FF0000, then c in #00FF00.
        if (open) html.append("</font>")
        html.append("<font color=\"#").append(match.groupValues[1]).append("\">")
        open = true
        rest = rest.substring(match.range.last + 1)
    }
    html.append(rest)
    if (open) html.append("</font>")
    // Text outside the codes goes through as HTML, so tags already in the string are applied too.
    return Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY)
}

/** Hides the status and navigation bars over this view's window (the game runs full screen). */
@Suppress("DEPRECATION")
fun View.hideSystemUI() {
    // Sticky immersive mode: a swipe shows the bars briefly, then they hide again without these
    // flags being cleared.
    systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
}

object Useful {
    /**
     * Asks the engine to render the item's model into [objectRender]; the picture is kept in
     * [renderMap] under the model id, for the next rows of the same model.
     */
    @Suppress("UNUSED_PARAMETER")
    fun renderItem(
        currentType: Int, id: Int, model: Int, typeOfBackground: Int, objectRender: ImageView,
        x: Float, y: Float, z: Float, size: Float, shiftX: Float, shiftY: Float, shiftZ: Float,
        renderMap: ArrayMap<String, Bitmap>
    ) {
        // A null bitmap leaves the view and the cache as they were. Storing and showing are posted
        // to the view's thread, so renderMap and the ImageView are only changed there. The key is
        // model.toString(), so rows of the same model share one entry.
        GameRender.getInstance().RequestRender(currentType, id, model, typeOfBackground, 0, x, y, z, size) { _, bitmap ->
            bitmap ?: return@RequestRender
            objectRender.post {
                renderMap[model.toString()] = bitmap
                objectRender.setImageBitmap(bitmap)
            }
        }
    }

    fun getTextWithHtmlStyles(text: String): Spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
}

/** A span that draws its text in the given (bold) typeface. */
class CustomTypefaceSpanTextStyleBold(family: String, private val typeface: Typeface) : TypefaceSpan(family) {
    /**
     * Applied both when drawing and when measuring, so widths are measured in the same typeface
     * that is drawn.
     */
    override fun updateDrawState(paint: TextPaint) = apply(paint)

    override fun updateMeasureState(paint: TextPaint) = apply(paint)

    private fun apply(paint: TextPaint) {
        paint.typeface = typeface
        // Fake bold is switched on only when the typeface has no real bold style.
        paint.isFakeBoldText = !typeface.isBold
    }
}
