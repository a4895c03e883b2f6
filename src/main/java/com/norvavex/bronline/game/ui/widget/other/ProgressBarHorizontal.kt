/*
 * Draws a horizontal progress bar as a rounded track box holding a thumb box whose width is the
 * progress fraction of the track's inner space; a preview shows it half filled.
 */
package com.norvavex.bronline.game.ui.widget.other

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import com.norvavex.bronline.R

// an expected ui part for progress bar HORIZONTAL
// progress - filled fraction of the track width
@Composable
fun ProgressBarHorizontal(
    modifier: Modifier = Modifier,
    progress: Float,
    width: Dp = dimensionResource(R.dimen._154sdp),
    height: Dp = dimensionResource(R.dimen._8sdp),
    trackColor: Color,
    thumbColor: Color,
    thumbPadding: Dp = dimensionResource(R.dimen._1sdp) / 2,
    clipShape: Shape = RoundedCornerShape(height / 2)
) {
    // Clipping before the background keeps the track color inside the shape; the default radius of
    // half the height gives pill-shaped ends.
    Box(
        modifier = modifier
            .width(width)
            .height(height)
            .clip(clipShape)
            .background(trackColor)
    ) {
        // Padding comes first, so the thumb is inset on every side: with the defaults and progress
        // 0.5, 154sdp minus 2 × 0.5sdp leaves 153sdp, which gives a 76.5sdp thumb.
        Box(
            modifier = Modifier
                .padding(thumbPadding)
                .clip(clipShape)
                .background(thumbColor)
                .fillMaxHeight()
                .fillMaxWidth(progress)
        )
    }
}

@Preview(name = "ProgressBarHorizontal")
@Composable
fun PreviewProgressBarHorizontal(){
    ProgressBarHorizontal(
        modifier = Modifier,
        progress = 0.5f,
        trackColor = colorResource(R.color.color_49_252736),
        thumbColor = colorResource(R.color.color_4CDB5A)
    )
}
