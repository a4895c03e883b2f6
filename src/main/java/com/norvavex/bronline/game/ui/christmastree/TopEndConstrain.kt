/*
 * Constraint block that pins a view into its parent's top-end corner by linking both its end and
 * top edges.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

object TopEndConstrain: (ConstrainScope) -> Unit {
    override fun invoke(
        constrain: ConstrainScope
    ) {
        with(constrain) {
            end.linkTo(parent.end)
            top.linkTo(parent.top)
        }
    }
}
