/*
 * A constraint block for constrainAs that places an element horizontally between the end of
 * levelProgressRef and the start of btnCloseRef, and pins its top to the parent's top.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class LevelProgressConstraint(
    private val levelProgressRef: ConstrainedLayoutReference,
    private val btnCloseRef: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(cons: ConstrainScope) {
        cons.apply {
            start.linkTo(levelProgressRef.end)
            end.linkTo(btnCloseRef.start)
            top.linkTo(parent.top)
        }
    }
}
