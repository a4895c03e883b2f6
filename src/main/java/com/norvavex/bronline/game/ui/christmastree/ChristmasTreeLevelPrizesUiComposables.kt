/*
 * Supplies one shared composable lambda for a left-arrow tile: a square box with only its
 * bottom-end corner rounded, filled with a red colour resource, and a white arrow icon centred
 * inside.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import com.norvavex.bronline.R

/**
 * In the modifier chain, clip comes before background so the fill follows the rounded shape;
 * reversing them would paint the full square corner.
 */
internal object ChristmasTreeLevelPrizesUiComposables {

    //region arrow left on box with shape.
    @JvmField
    val lambda1: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(size = dimensionResource(id = R.dimen._32sdp))
                .clip(
                    shape = RoundedCornerShape(
                        bottomEnd = dimensionResource(id = R.dimen._10sdp)
                    )
                )
                .background(colorResource(id = R.color.red_bg_queue_smi_dialog)),
            contentAlignment = Alignment.Center
        ) {
            // The icon takes a smaller dimension resource than the box, leaving margin around it;
            // nothing here handles clicks or labels, so the caller must add them.
            Icon(
                modifier = Modifier
                    .size(
                        size = dimensionResource(id = R.dimen._18sdp)
                    ),
                painter = painterResource(id = R.drawable.ic_long_arrow_left),
                contentDescription = null,
                tint = Color.White
            )
        }
    }
    //endregion
}
