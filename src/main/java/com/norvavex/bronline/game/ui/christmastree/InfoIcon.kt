/*
 * Draws an info glyph as a padded, brush-filled rounded square with a white icon centered inside.
 * As a composable function object, an instance can fill any @Composable () -> Unit slot, and
 * calling it emits the UI.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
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

/**
 * info icon on a rounded brush background
 */
private class InfoIcon(
    private val infoBrush: Brush
): @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Padding is applied before size and background, so the start gap sits outside the
        // brush-filled square.
        Box(
            modifier = Modifier
                .padding(start = dimensionResource(id = R.dimen._6sdp))
                .size(dimensionResource(id = R.dimen._17sdp))
                .background(
                    brush = infoBrush,
                    shape = RoundedCornerShape(dimensionResource(id = R.dimen._2sdp))
                ),
            contentAlignment = Alignment.Center
        ) {
            // With a null contentDescription, accessibility services skip this icon. The tint
            // paints it white whatever the drawable's own colors.
            Icon(
                painter = painterResource(id = R.drawable.ic_info),
                contentDescription = null,
                modifier = Modifier.size(dimensionResource(id = R.dimen._8sdp)),
                tint = Color.White
            )
        }
    }
}
