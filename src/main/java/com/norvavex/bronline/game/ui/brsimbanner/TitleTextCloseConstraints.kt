/*
 * Positions the close button 15 dp below titleText's top and 5 dp in from the parent's end;
 * CloseButtonContent applies these constraints.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class TitleTextCloseConstraints(
    private val titleText: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {

    override fun invoke(constrainScope: ConstrainScope) = with(constrainScope) {
        top.linkTo(titleText.top, 15.dp)
        end.linkTo(parent.end, 5.dp)
    }
}
