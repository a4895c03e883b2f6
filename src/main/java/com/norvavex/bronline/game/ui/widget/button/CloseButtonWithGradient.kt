/*
 * Builds a close button by placing an image inside ClickAnimateBlock. It gets the press-shrink
 * animation but none of the shared click blocking.
 */
package com.norvavex.bronline.game.ui.widget.button

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.res.painterResource
import com.norvavex.bronline.game.ui.widget.block.ClickAnimateBlock

/** A close button: the [imageRes] icon, shrinking towards [imageScale] while pressed. */
@Composable
fun CloseButtonWithGradient(
    modifier: Modifier = Modifier,
    @DrawableRes imageRes: Int,
    imageScale: TransformOrigin = TransformOrigin.Center,
    onButtonClick: () -> Unit,
) {
    // imageScale becomes the transform origin. It sets the point the icon shrinks towards, not a
    // scale factor.
    ClickAnimateBlock(modifier = modifier, transformOrigin = imageScale, onClick = onButtonClick) {
        Image(painter = painterResource(imageRes), contentDescription = null)
    }
}
