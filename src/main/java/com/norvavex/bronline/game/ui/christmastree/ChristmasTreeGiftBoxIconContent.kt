/*
 * Draws a small square badge: a _17sdp box painted with the caller's brush in the given rounded
 * shape, with a white gift-box icon at its bottom centre. The class is a composable function
 * object, so invoke must run during composition. Brush and shape are fixed at construction and
 * read on every call.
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

private class ChristmasTreeGiftBoxIconContent(
    private val infoBrush: Brush,
    private val shape: RoundedCornerShape
) : Function0<Unit> {
    @Composable
    override fun invoke() {
        Box(
            modifier = Modifier
                .size(dimensionResource(id = R.dimen._17sdp))
                .background(brush = infoBrush, shape = shape),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The icon asks for _22sdp of height, more than the box's _17sdp, and BottomCenter
            // keeps its base on the box's bottom edge. A null contentDescription marks it as
            // decorative for accessibility services.
            Icon(
                painter = painterResource(id = R.drawable.ic_gift_box),
                modifier = Modifier
                    .width(dimensionResource(id = R.dimen._12sdp))
                    .height(dimensionResource(id = R.dimen._22sdp)),
                contentDescription = null,
                tint = Color.White
            )
        }
    }
}
