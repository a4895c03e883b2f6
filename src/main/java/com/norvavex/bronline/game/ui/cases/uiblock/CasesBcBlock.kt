/*
 * Draws a strip for the Cases screen with a tap button and the bc amount, and provides a
 * design-time preview of it. The strip's fill and one-unit rectangular border are both three-stop
 * gradients, transparent at the ends with a tint in the middle. Inside a vertically centered Row,
 * the image button comes first and the amount text fills the remaining width. Taps go straight to
 * the caller's callback.
 */
package com.norvavex.bronline.game.ui.cases.uiblock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign

import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.extension.htmlTextToAnnotatedString
import com.norvavex.bronline.game.core.utils.FigmaLargePreview
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.button.ButtonImage
import com.norvavex.bronline.game.ui.widget.other.GradientAngle
import com.norvavex.bronline.game.ui.widget.other.gradientOffset

/**
 * Visual element in the Cases feature that displays the bc amount
 * and a bc button
 *
 * @param modifier Modifier for changing UI element
 * @param bcAmount text with the bc amount
 * @param onButtonBcClick called when the bc button is clicked
 */
@Composable
fun CasesBcBlock(
    modifier: Modifier = Modifier,
    bcAmount: AnnotatedString,
    onButtonBcClick: () -> Unit
) {

    // The middle stop places the gray-blue tint halfway along the line from gradientOffset(CW180),
    // fading to transparent at both ends. gradientOffset is called twice, once for start and once
    // for end.
    val brush = Brush.linearGradient(
        colors = listOf(
            colorResource(id = R.color.transparent),
            colorResource(id = R.color.gray_blue_50),
            colorResource(id = R.color.transparent)
        ),
        start = gradientOffset(GradientAngle.CW180).start,
        end = gradientOffset(GradientAngle.CW180).end
    )

    // Uses the same geometry and fade pattern as the fill but with white_25, so the outline fades
    // in step with the background.
    val brushBorder = Brush.linearGradient(
        colors = listOf(
            colorResource(id = R.color.transparent),
            colorResource(id = R.color.white_25),
            colorResource(id = R.color.transparent)
        ),
        start = gradientOffset(GradientAngle.CW180).start,
        end = gradientOffset(GradientAngle.CW180).end
    )

    // The caller's modifier comes first, so its size applies before background and border. The
    // weighted Text takes the free width, leaving SpaceEvenly little or nothing to spread.
    Row(
        modifier = modifier
            .background(brush = brush)
            .border(
                width = dimensionResource(R.dimen._1wdp),
                brush = brushBorder,
                shape = RectangleShape
            ),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Box has no size of its own and wraps the button, so CenterEnd only matters if the
        // Box grows larger.
        Box(contentAlignment = Alignment.CenterEnd) {
            // The lambda forwards each click to onButtonBcClick without arguments.
            ButtonImage(
                modifier = Modifier.size(dimensionResource(R.dimen._19wdp)),
                onClick = { onButtonBcClick() }
            )
        }

        // weight(1f) fills the width left after the button, and the end padding narrows the span
        // the text is centered in.
        Text(
            modifier = Modifier
                .weight(1f)
                .padding(end = dimensionResource(R.dimen._7wdp)),
            text = bcAmount,
            style = TypographyStyle.montserratBoldCustomSp(
                size = R.dimen._12wsp,
                textAlign = TextAlign.Center
            )
        )
    }
}

/**
 * The preview sets an explicit size because CasesBcBlock sets none and would otherwise wrap its
 * content.
 */
@FigmaLargePreview
@Composable
fun PreviewCasesBcBlock() {
    // The amount is built from HTML markup through htmlTextToAnnotatedString, producing the
    // colored AnnotatedString that bcAmount expects.
    CasesBcBlock(
        modifier = Modifier.size(
            width = dimensionResource(id = R.dimen._118wdp),
            height = dimensionResource(id = R.dimen._30wdp)
        ),
        bcAmount = htmlTextToAnnotatedString("<![CDATA[<font color=#FFC700>999 999 ВС</font>]]>"),
        onButtonBcClick = {}
    )
}
