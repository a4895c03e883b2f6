package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

/**
 * centers view to the parent vertically by 0.75 and horizontally by 0.05 values
 */
private object CenterHorizontal005Vertical075: (ConstrainScope) -> Unit {
    /**
     * A horizontal bias of 0.05 keeps the view near the start edge, and 0.75 places it
     * three-quarters of the way down.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerHorizontallyTo(constrainAs.parent, 0.05f)
        constrainAs.centerVerticallyTo(constrainAs.parent, 0.75f)
    }
}
