/*
 * Places an element directly after the referenced server button and centers it vertically on that
 * button, with no margin between the button's end and the element's start.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class BtnTurnOnServerConstraints(
    val btnTurnOnServerChristmasTreeRef: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            start.linkTo(btnTurnOnServerChristmasTreeRef.end)
            centerVerticallyTo(btnTurnOnServerChristmasTreeRef)
        }
    }
}
