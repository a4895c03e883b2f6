package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

/**
 * centers view to the parent vertically by 0.35 and horizontally by 0.5 values
 */
private object CenterVertical035: (ConstrainScope) -> Unit {
    /**
     * A vertical bias of 0.35 lifts the view above centre. The horizontal call has no bias, so it
     * centres the view.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerVerticallyTo(constrainAs.parent, 0.35f)
        constrainAs.centerHorizontallyTo(constrainAs.parent)
    }
}
