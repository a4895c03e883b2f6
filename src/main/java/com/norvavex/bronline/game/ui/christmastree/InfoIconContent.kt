/*
 * Draws the question-mark info tile: a black rectangular shadow, then a 21sdp square filled with
 * infoBrush with a white question icon centered on it. Both elements go directly into the caller's
 * layout, so where the shadow lands relative to the tile depends on the caller's container. The
 * shadow radius is given in pixels, converted from 4sdp with dpToPx.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.extension.dpToPx
import com.norvavex.bronline.game.ui.widget.other.RectShadow

class InfoIconContent(
    private val infoBrush: Brush
): ComposableContent {
    @Composable
    override fun invoke() {
        // Drawing shadow then icon
        RectShadow(
            color = Color.Black,
            shadowRadius = dpToPx(dimensionResource(R.dimen._4sdp)),
            cornerRadius = 0.dp,
            modifier = Modifier
                .size(dimensionResource(R.dimen._21sdp))
                .offset(
                    y = dimensionResource(R.dimen._5sdp)
                )
        )

        // Padding comes before size, so the element takes up 21sdp plus 8sdp on each side, while
        // the brush background with 2sdp rounded corners covers only the inner 21sdp square. The
        // shadow has the same 21sdp size and is moved 5sdp down, but it has no padding. The icon
        // inside is 7sdp by 10sdp.
        Box(
            modifier = Modifier
                .padding(dimensionResource(R.dimen._8sdp))
                .size(dimensionResource(R.dimen._21sdp))
                .background(infoBrush, RoundedCornerShape(dimensionResource(R.dimen._2sdp))),
            contentAlignment = Alignment.Center,
            content = {
                Icon(
                    painter = painterResource(R.drawable.ic_question),
                    contentDescription = null,
                    modifier = Modifier
                        .width(dimensionResource(R.dimen._7sdp))
                        .height(dimensionResource(R.dimen._10sdp)),
                    tint = Color.White
                )
            }
        )
    }
}
