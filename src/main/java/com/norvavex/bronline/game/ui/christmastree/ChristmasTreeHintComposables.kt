/*
 * Holds one shared composable lambda that draws the rounded close icon in white, with a null
 * content description so accessibility services treat it as decorative.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.norvavex.bronline.R

/**
 * Being an object property, the lambda is built once and every caller reuses that same instance.
 */
internal object ChristmasTreeHintComposables {

    //region picture Close.
    @JvmField
    val lambda1: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_close_rounded),
            contentDescription = null,
            tint = Color.White
        )
    }
    //endregion
}
