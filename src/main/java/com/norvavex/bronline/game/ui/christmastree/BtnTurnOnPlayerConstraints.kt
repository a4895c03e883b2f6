/*
 * Places an element right after the referenced player button, with no gap. Linking both its top
 * and bottom to the button's edges centers it vertically within the button's height.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class BtnTurnOnPlayerConstraints(
    val btnTurnOnPlayerChristmasTreeRef: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            start.linkTo(btnTurnOnPlayerChristmasTreeRef.end)
            top.linkTo(btnTurnOnPlayerChristmasTreeRef.top)
            bottom.linkTo(btnTurnOnPlayerChristmasTreeRef.bottom)
        }
    }
}
