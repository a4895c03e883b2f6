/*
 * Supplies one shared composable lambda that draws a white strip button labelled with the common
 * update string.
 */
package com.norvavex.bronline.game.ui.widget.block.rating

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.norvavex.bronline.R
import com.norvavex.bronline.game.ui.widget.button.ButtonWhiteStrip

/**
 * As a top-level val, the same lambda instance is reused by every caller.
 */
val CommonRatingBlockLambda: @Composable () -> Unit = {
        ButtonWhiteStrip(
            text = stringResource(id = R.string.common_update),
            paddingVertical = R.dimen._5wdp,
            textSize = R.dimen._13wsp
        )
    }
