/*
 * Constraint block that places an element under a referenced title while spanning the parent's
 * full width, unlike the block-relative variant.
 */
package com.norvavex.bronline.game.ui.blackPass

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ContentBelowTitleConstraints(
    private val blockTitle: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            top.linkTo(blockTitle.bottom)
            // Horizontal edges tie to the parent rather than the title, so centering follows the
            // container.
            start.linkTo(parent.start)
            end.linkTo(parent.end)
        }
    }
}
