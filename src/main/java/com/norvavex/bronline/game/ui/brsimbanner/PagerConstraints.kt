package com.norvavex.bronline.game.ui.brSimBanner

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * Constraints that anchor a child to the top, bottom, and end edges of [horizontalPager].
 */
class PagerConstraints(private val horizontalPager: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            // No width or height is set, so the child keeps its measured size, centred vertically
            // between the pager's edges.
            end.linkTo(horizontalPager.end)
            top.linkTo(horizontalPager.top)
            bottom.linkTo(horizontalPager.bottom)
        }
    }
}
