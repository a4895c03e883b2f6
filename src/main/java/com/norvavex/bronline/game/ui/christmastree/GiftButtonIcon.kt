/*
 * Draws a small square badge filled with the caller's brush, with all four corners rounded and a
 * white plus icon centred inside it. Because the class is itself a composable function object, an
 * instance can be passed directly wherever a composable content lambda is expected.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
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

class GiftButtonIcon(
    private val infoBrush: Brush
): @Composable () -> Unit
{
    @Composable
    override fun invoke() {
        Box(
            modifier = Modifier
                .size(dimensionResource(id = R.dimen._22sdp))
                .background(
                    brush = infoBrush,
                    shape = RoundedCornerShape(dimensionResource(id = R.dimen._8sdp))
                ),
            contentAlignment = Alignment.Center
        ) {
            // The 16-unit icon sits in a 22-unit box, leaving 3 units on each side. The null
            // content description means accessibility services do not announce it.
            Icon(
                painter = painterResource(id = R.drawable.ic_plus),
                contentDescription = null,
                modifier = Modifier
                    .size(dimensionResource(id = R.dimen._16sdp)),
                tint = Color.White
            )
        }
    }
}
