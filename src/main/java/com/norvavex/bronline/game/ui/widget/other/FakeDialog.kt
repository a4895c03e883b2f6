/*
 * Overlays the screen with a full-size tinted Box that swallows taps and centres the dialog
 * content. Only containerColor is read; the other colour names reach it through the chain of
 * defaults.
 */
package com.norvavex.bronline.game.ui.widget.other

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * A dialog drawn inside the screen: a full-size dimmed backdrop ([color], also passed as
 * [backGroundColor], [colorBackground] or [containerColor]) that takes the touches meant for what
 * lies below it, with [content] centred on it.
 */
@Composable
fun FakeDialog(
    modifier: Modifier = Modifier,
    color: Color = Color.Black.copy(alpha = 0.8f),
    backGroundColor: Color = color,
    colorBackground: Color = backGroundColor,
    containerColor: Color = colorBackground,
    content: @Composable () -> Unit,
) {
    // The empty clickable with no indication consumes taps on the backdrop without visible
    // feedback, so controls underneath cannot be hit. A tap on the backdrop does not close the
    // dialog.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(containerColor)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
