/*
 * Paints a radial-gradient circle on a Canvas that fills its space. The aliased parameters chain
 * through their defaults, so the last name of each chain (size, centerColors, startAlignment)
 * decides. The four alpha values instead multiply together. Centre, radius and brush are worked
 * out from the canvas size on every draw.
 */
package com.norvavex.bronline.game.ui.widget.other

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import com.norvavex.bronline.game.core.enum_.SideEnum

/**
 * A soft round glow: a radial gradient around the centre of [side] (or the bottom centre), filling
 * the space it is given. The callers name the same things differently: the radius in px ([radius],
 * [gradientRadius], [radiusOfGradientCircle], [size]; by default half the smaller side), the
 * colours ([colorStops], [colorStop], [colorsWithStops], [centerColors] with their stops, or plain
 * [colorsProgressBar]; by default white fading out), the side ([side], [sideEnum], [alignment],
 * [sphereArrangement], [startAlignment]) and the opacity ([alpha], [alphaValue], [gradientAlpha],
 * [parentAlpha], multiplied). [endCenterOffset] moves the centre down by that fraction of the height.
 */
@Composable
fun GradientSphere(
    modifier: Modifier = Modifier,
    radius: Float? = null,
    gradientRadius: Float? = radius,
    radiusOfGradientCircle: Float? = gradientRadius,
    size: Float? = radiusOfGradientCircle,
    colorStops: Array<Pair<Float, Color>>? = null,
    colorStop: Array<Pair<Float, Color>>? = colorStops,
    colorsWithStops: Array<Pair<Float, Color>>? = colorStop,
    centerColors: Array<Pair<Float, Color>>? = colorsWithStops,
    colorsProgressBar: List<Color> = listOf(Color.White, Color.Transparent),
    side: SideEnum = SideEnum.CENTER,
    sideEnum: SideEnum = side,
    alignment: SideEnum = sideEnum,
    sphereArrangement: SideEnum = alignment,
    startAlignment: SideEnum = sphereArrangement,
    alpha: Float = 1f,
    alphaValue: Float = 1f,
    gradientAlpha: Float = 1f,
    parentAlpha: Float = 1f,
    scaleX: Float = 1f,
    scaleY: Float = 1f,
    endCenterOffset: Float = 0f,
) {
    // scaleX and scaleY stretch the whole layer, so unequal values turn the circle into an
    // ellipse.
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer {
                this.scaleX = scaleX
                this.scaleY = scaleY
                // The alphas multiply: alpha 0.5 with gradientAlpha 0.5 gives 0.25.
                this.alpha = alpha * alphaValue * gradientAlpha * parentAlpha
            }
    ) {
        // As an expression, this when must cover every SideEnum value, so adding a side needs a
        // branch here. On a 200×100 canvas, CENTER with endCenterOffset 0.1 gives (100, 50), which
        // then moves down by 10 to (100, 60).
        val center = when (startAlignment) {
            SideEnum.CENTER -> Offset(this.size.width / 2, this.size.height / 2)
            SideEnum.BOTTOM_CENTER -> Offset(this.size.width / 2, this.size.height)
        }.let { it.copy(y = it.y + this.size.height * endCenterOffset) }
        // Without a size, the radius is half the smaller side, for example 50 px on a 200×100
        // canvas. The floor of 1 px keeps the gradient radius positive.
        val sphereRadius = (size ?: (minOf(this.size.width, this.size.height) / 2)).coerceAtLeast(1f)
        // Explicit colour stops take priority. colorsProgressBar is used only when every
        // colour-stop alias is null.
        val brush = centerColors?.let { Brush.radialGradient(colorStops = it, center = center, radius = sphereRadius) }
            ?: Brush.radialGradient(colors = colorsProgressBar, center = center, radius = sphereRadius)
        // The circle and its gradient share the same centre and radius, so the outermost colour
        // lands exactly on the edge.
        drawCircle(brush = brush, radius = sphereRadius, center = center)
    }
}
