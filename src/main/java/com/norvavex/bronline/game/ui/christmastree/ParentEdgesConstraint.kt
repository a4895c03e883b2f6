/*
 * Links start, end and bottom to the parent, which centers the element horizontally and pins it to
 * the bottom; the top stays unconstrained.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

object ParentEdgesConstraint: ConstraintAction {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.apply {
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            bottom.linkTo(parent.bottom)
        }
    }
}
