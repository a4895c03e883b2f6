/*
 * Converts an Android Bitmap to a Compose image and draws it scaled to fit.
 */
package com.norvavex.bronline.game.ui.widget.utils

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/** Draws a bitmap the game sent ([bitmap], also passed as [image]); nothing while it is not there yet. */
@Composable
fun ImageBitmap(
    modifier: Modifier = Modifier,
    bitmap: Bitmap? = null,
    image: Bitmap? = bitmap,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // image takes priority over bitmap. When it is null no Image is emitted, so the modifier's
    // size is not reserved either.
    image?.let { Image(bitmap = it.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = contentScale) }
}
