/*
 * Draws an info icon pinned to the top-start corner of an enclosing Box and reports taps through
 * onInfoBtnClick. The parent's BoxScope is passed in because align exists only inside that scope.
 * An instance is therefore only usable while composing within that parent Box's content.
 */
package com.norvavex.bronline.game.ui.minigameevents

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import com.norvavex.bronline.R

internal class MiniGameEventsInfoButton(
    private val scope: BoxScope,
    private val source: MutableInteractionSource,
    private val onInfoBtnClick: () -> Unit
){

    @Composable
    operator fun invoke(){
        Box(
            modifier = scope.run {
                Modifier
                    .width(dimensionResource(id = R.dimen._45wdp))
                    .height(dimensionResource(id = R.dimen._45wdp))
                    .align(Alignment.TopStart)
                    .clickable(
                        interactionSource = source,
                        indication = null,
                        onClick = onInfoBtnClick
                    )
            },
            contentAlignment = Alignment.TopStart
        ) {
            // Icon and touch box both anchor top-start. If _45wdp is larger than _40wdp, the extra
            // tappable area lies to the right of and below the icon.
            Image(
                painter = painterResource(id = R.drawable.ic_info_in_rectangle),
                contentDescription = null,
                modifier = Modifier
                    .width(dimensionResource(id = R.dimen._40wdp))
                    .height(dimensionResource(id = R.dimen._40wdp)),
                contentScale = ContentScale.FillBounds
            )
        }
    }

}
