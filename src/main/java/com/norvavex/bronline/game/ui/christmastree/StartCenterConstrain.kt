/*
 * Constraint block that pins a view to its parent's start edge, with vertical bias 0.3, slightly
 * above centre.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

object StartCenterConstrain: (ConstrainScope) -> Unit {
    override fun invoke(
        constrain: ConstrainScope
    ) {
        with(constrain) {
            start.linkTo(parent.start)
            centerVerticallyTo(parent, 0.3f)
        }
    }
}
