/*
 * Shows a drawable as a tappable image, by default the plus icon.
 */
package com.norvavex.bronline.game.ui.widget.button

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.norvavex.bronline.R

/** A button that is only its image (by default the "+" of a top-up). */
@Composable
fun ButtonImage(modifier: Modifier = Modifier, @DrawableRes image: Int = R.drawable.ic_plus, onClick: () -> Unit) {
    // contentDescription is null, so accessibility services get no label. Press feedback is the
    // theme's default indication.
    Image(painter = painterResource(image), contentDescription = null, modifier = modifier.clickable(onClick = onClick))
}
