/*
 * Compose helpers: wrappers that show content conditionally, dp/px/sp conversions based on
 * LocalDensity, and a converter from the game's HTML text to an AnnotatedString. The conversions
 * are read-only composables. They must run during composition and follow the current density and
 * font scale.
 */
package com.norvavex.bronline.game.core.extension

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.graphics.Typeface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.core.text.HtmlCompat

/** Shows [content] (or [composableContent]) only while the condition holds; [targetValue] names the same condition. */
@Composable
fun IfTrue(
    condition: Boolean = false,
    targetValue: Boolean = condition,
    composableContent: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    // Only targetValue decides; condition is just its default, so if the two differ, targetValue
    // wins. When composableContent is given, it replaces content.
    if (targetValue) (composableContent ?: content)()
}

@Composable
fun IfFalse(condition: Boolean, content: @Composable () -> Unit) {
    if (!condition) content()
}

@Composable
@JvmName("ifTrueOf")
fun Boolean.IfTrue(content: @Composable () -> Unit) = IfTrue(this, content = content)

/**
 * Without the JvmName, this extension would compile to the same JVM signature as the top-level
 * IfFalse.
 */
@Composable
@JvmName("ifFalseOf")
fun Boolean.IfFalse(content: @Composable () -> Unit) = IfFalse(this, content)

/**
 * For example, at density 2.75, 10.dp gives 27.5 px.
 */
@Composable
@ReadOnlyComposable
fun dpToPx(dp: Dp): Float = with(LocalDensity.current) { dp.toPx() }

@Composable
@ReadOnlyComposable
@JvmName("dpToPxOf")
fun Dp.dpToPx(): Float = dpToPx(this)

@Composable
@ReadOnlyComposable
fun pxToDp(px: Float): Dp = with(LocalDensity.current) { px.toDp() }

/**
 * Font scale counts as well as density. At font scale 1.3, 13.dp gives 10.sp, so text sized this
 * way keeps its dp size when the user enlarges fonts.
 */
@Composable
@ReadOnlyComposable
fun dpToSp(dp: Dp): TextUnit = with(LocalDensity.current) { dp.toSp() }

/** The game's HTML texts (colour, bold, italic, underline tags) as styled text. */
@JvmName("htmlTextToAnnotatedStringOf")
fun String.htmlTextToAnnotatedString(): AnnotatedString = htmlTextToAnnotatedString(this)

fun htmlTextToAnnotatedString(html: String): AnnotatedString {
    // CDATA wrappers are stripped first, so their inner tags still get parsed. Compact mode
    // separates blocks with single line breaks.
    val spanned: Spanned = HtmlCompat.fromHtml(html.removePrefix("<![CDATA[").removeSuffix("]]>"), HtmlCompat.FROM_HTML_MODE_COMPACT)
    return buildAnnotatedString {
        // The plain text goes in first. Styles are then laid over it by span offsets, which match
        // because toString() keeps every character position.
        append(spanned.toString())
        // Spans of every type are read. Those with no mapping here, such as links or sizes, are
        // dropped and their text shows unstyled.
        spanned.getSpans(0, spanned.length, Any::class.java).forEach { span ->
            val style = when (span) {
                is ForegroundColorSpan -> SpanStyle(color = Color(span.foregroundColor))
                is StyleSpan -> when (span.style) {
                    Typeface.BOLD -> SpanStyle(fontWeight = FontWeight.Bold)
                    Typeface.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
                    Typeface.BOLD_ITALIC -> SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic)
                    else -> null
                }
                is UnderlineSpan -> SpanStyle(textDecoration = TextDecoration.Underline)
                else -> null
            }
            style?.let { addStyle(it, spanned.getSpanStart(span), spanned.getSpanEnd(span)) }
        }
    }
}
