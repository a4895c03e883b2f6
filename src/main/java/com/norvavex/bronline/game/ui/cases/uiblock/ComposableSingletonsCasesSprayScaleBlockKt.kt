/*
 * Keeps the info-icon composable in one object, so the spray scale block reuses a single lambda
 * instance.
 */
package com.norvavex.bronline.game.ui.cases.uiblock

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource

import com.norvavex.bronline.R

internal object ComposableSingletonsCasesSprayScaleBlockKt {
    /**
     * The icon fills the size its caller gives it, with one dimension as padding on every side and
     * no content description.
     */
    internal val lambdaInfoIcon: @Composable () -> Unit = {
        Image(
            painterResource(R.drawable.ic_info),
            null,
            Modifier.fillMaxSize().padding(
                dimensionResource(R.dimen._5wdp)
            )
        )
    }
}
