package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

/**
 * centers view to the parent vertically by 0.9 and horizontally by 0.05 values
 */
private object CenterHorizontal005Vertical09: (ConstrainScope) -> Unit {
    /**
     * This uses the same start bias as the 0.75 variant, but a vertical bias of 0.9 puts the view
     * near the bottom.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerHorizontallyTo(constrainAs.parent, 0.05f)
        constrainAs.centerVerticallyTo(constrainAs.parent, 0.9f)
    }
}
