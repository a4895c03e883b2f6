/*
 * Constraint block that pins a view to its parent's end edge, with vertical bias 0.2, well above
 * centre.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

object InfoButtonConstrain: (ConstrainScope) -> Unit {
    override fun invoke(
        constrain: ConstrainScope
    ) {
        with(constrain) {
            end.linkTo(parent.end)
            centerVerticallyTo(parent, 0.2f)
        }
    }
}
