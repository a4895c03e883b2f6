/*
 * Pins an element to the parent's top-end corner, pushed down by a margin the caller supplies.
 */
package com.norvavex.bronline.game.ui.blackPass

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope

internal class ContentCloseButtonConstraints(
    private val topMarginForBtnClose: Int
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        // The Int margin is read as dp, so a value of 12 gives a 12.dp top offset.
        constrainAs.top.linkTo(constrainAs.parent.top, margin = topMarginForBtnClose.dp)
        constrainAs.end.linkTo(constrainAs.parent.end)
    }
}
