/*
 * Places an element above the referenced bag block, separated from its top by the given margin,
 * and horizontally off-center.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class BagBlockConstraints(
    val bagBlockRef: ConstrainedLayoutReference,
    val bagHintBottomMargin: Float
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            bottom.linkTo(bagBlockRef.top, margin = bagHintBottomMargin)
            // Bias 0.35 puts 35 percent of the spare width before the element, shifting it toward
            // the start.
            centerHorizontallyTo(bagBlockRef, bias = 0.35f)
        }
    }
}
