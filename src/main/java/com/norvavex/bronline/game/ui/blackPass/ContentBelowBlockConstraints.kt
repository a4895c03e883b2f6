/*
 * Constraint block that places an element directly under a referenced block and lines its start
 * and end edges up with that block's edges.
 */
package com.norvavex.bronline.game.ui.blackPass

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ContentBelowBlockConstraints(
    private val blockContent: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            // The top is tied to the block's bottom with no margin, so the two touch.
            top.linkTo(blockContent.bottom)
            start.linkTo(blockContent.start)
            end.linkTo(blockContent.end)
        }
    }
}
