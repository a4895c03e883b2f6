/*
 * Fills a Box with a brush. Having no content, it takes only the size that its modifier or the
 * parent's constraints give it.
 */
package com.norvavex.bronline.game.ui.widget.other

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

/** A plain rectangle filled with [brush]; its size comes from [modifier]. */
@Composable
fun ColoredRectangle(modifier: Modifier = Modifier, brush: Brush) {
    Box(modifier = modifier.background(brush))
}
