/*
 * Draws a full-screen dimming layer in the black80 colour. The Surface gets EmptySurfaceContent as
 * its content, so nothing but the colour shows. Callers use the object like a composable function
 * through its invoke operator.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import com.norvavex.bronline.R

/**
 * Everything it fills lies over whatever its parent has already placed beneath it.
 */
internal object DimmedSurface {

    //region fullscreen dimmed Surface.
    @Composable
    @JvmName("invoke")
    @JvmStatic
    operator fun invoke() {
        // fillMaxSize covers the whole parent with black80. Its content is empty, so only the
        // dimming layer is drawn.
        Surface(
            modifier = Modifier
                .fillMaxSize(),
            color = colorResource(id = R.color.black80),
            content = { EmptySurfaceContent() }
        )
    }
    //endregion
}
