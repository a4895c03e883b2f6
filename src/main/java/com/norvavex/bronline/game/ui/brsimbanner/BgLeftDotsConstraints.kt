/*
 * Places an element right below textPurchase, between the start and end of the bgLeftDots
 * reference, inset 34 dp at the start.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

class BgLeftDotsConstraints(
    private val textPurchase: ConstrainedLayoutReference,
    private val bgLeftDots: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {

    override fun invoke(constrainScope: ConstrainScope) = with(constrainScope) {
        top.linkTo(textPurchase.bottom)
        start.linkTo(bgLeftDots.start, 34.dp)
        end.linkTo(bgLeftDots.end)
        width = Dimension.fillToConstraints
        // The height is a percentage of the parent's height, so a 200 dp tall parent gives 130 dp.
        height = Dimension.percent(0.65f)
    }
}
