/*
 * Draws the info button's face: a square filled with the caller's brush, rounded only on its start
 * corners, with a white info glyph centred in it. The end corners stay square, which fits a tab
 * pinned flush to the parent's end edge by InfoButtonConstrain. InfoButtonContent passes it as the
 * content of ClickAnimateBlock.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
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
import com.norvavex.bronline.R

class InfoButtonIcon(
    private val infoBrush: Brush
): @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Box(
            modifier = Modifier
                .size(dimensionResource(id = R.dimen._32sdp))
                .background(
                    brush = infoBrush,
                    shape = RoundedCornerShape(
                        topStart = dimensionResource(id = R.dimen._4sdp),
                        bottomStart = dimensionResource(id = R.dimen._4sdp)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // The glyph is 6 units wide and 15 tall, so width and height are set separately
            // instead of with size. The null description leaves it unannounced by accessibility
            // services.
            Icon(
                painter = painterResource(id = R.drawable.ic_info),
                contentDescription = null,
                modifier = Modifier
                    .width(dimensionResource(id = R.dimen._6sdp))
                    .height(dimensionResource(id = R.dimen._15sdp)),
                tint = Color.White
            )
        }
    }
}
