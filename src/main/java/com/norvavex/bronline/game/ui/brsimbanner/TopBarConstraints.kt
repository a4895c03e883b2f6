/*
 * Pins a bar to the parent's top with 30 dp side margins and a height of 13% of the parent.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

object TopBarConstraints : (ConstrainScope) -> Unit {

    override fun invoke(constrainScope: ConstrainScope) = with(constrainScope) {
        top.linkTo(parent.top)
        start.linkTo(parent.start, 30.dp)
        end.linkTo(parent.end, 30.dp)
        // The bar fills the space between the margins, so a 400 dp wide parent leaves 340 dp.
        width = Dimension.fillToConstraints
        height = Dimension.percent(0.13f)
    }
}
