/*
 * Places an element just below the referenced count block. Linking both its start and end to the
 * block's edges centers it horizontally across the block's width.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class CountGiftsConstraints(
    val countGiftsRef: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            end.linkTo(countGiftsRef.end)
            top.linkTo(countGiftsRef.bottom)
            start.linkTo(countGiftsRef.start)
        }
    }
}
