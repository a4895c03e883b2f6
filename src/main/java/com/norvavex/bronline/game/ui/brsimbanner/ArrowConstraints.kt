package com.norvavex.bronline.game.ui.brSimBanner

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

/**
 * Constraints that size a box to occupy the left 58 % of the banner,
 * anchored to the parent's start / top / bottom edges.
 */
object ArrowConstraints : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(parent.top)
            bottom.linkTo(parent.bottom)
            start.linkTo(parent.start)
            // Height stretches between the top and bottom links; percent(0.58f) of a 400 dp parent
            // gives 232 dp width.
            height = Dimension.fillToConstraints
            width = Dimension.percent(0.58f)
        }
    }
}
