package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.runtime.Composable

/**
 * Draws nothing, so a Surface that uses it shows only its fill color.
 */
internal object EmptySurfaceContent {

    //region empty content of the fullscreen Surface.
    @Composable
    @JvmName("invoke")
    @JvmStatic
    operator fun invoke() {
    }
    //endregion
}
