/*
 * Places an element directly before the referenced top-list button, with its end touching the
 * button's start and its vertical center aligned with the button's.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class BtnTopListPlayerConstraints(
    val btnTopListPlayerRef: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            end.linkTo(btnTopListPlayerRef.start)
            centerVerticallyTo(btnTopListPlayerRef)
        }
    }
}
