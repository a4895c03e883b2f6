/*
 * Pins an element to the start edge of the horizontalPager reference.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class HorizontalPagerConstraints(private val horizontalPager: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) = with(constrainScope) {
        start.linkTo(horizontalPager.start)
        top.linkTo(horizontalPager.top)
        // Both vertical edges are linked and no height is set, so the element is centered
        // vertically within the pager's height.
        bottom.linkTo(horizontalPager.bottom)
    }
}
