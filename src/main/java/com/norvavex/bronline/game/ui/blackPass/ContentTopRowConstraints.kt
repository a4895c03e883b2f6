/*
 * Stateless shared constraint block that pins an element to the parent's top and centers it
 * between the parent's start and end edges.
 */
package com.norvavex.bronline.game.ui.blackPass

import androidx.constraintlayout.compose.ConstrainScope

internal object ContentTopRowConstraints : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            top.linkTo(parent.top)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
        }
    }
}
