package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

/**
 * centers view to both parent horizontally and vertically
 */
private object CenterBoth: ((ConstrainScope) -> Unit) {
    /**
     * Neither call passes a bias, so the view is centred exactly on both axes.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerVerticallyTo(constrainAs.parent)
        constrainAs.centerHorizontallyTo(constrainAs.parent)
    }
}
