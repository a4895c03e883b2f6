/*
 * A constraint block for constrainAs that places an element directly below levelTitleRef and
 * centers it horizontally within the parent.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class LevelTitleConstraint(
    private val levelTitleRef: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            top.linkTo(levelTitleRef.bottom)
            centerHorizontallyTo(parent)
        }
    }
}
