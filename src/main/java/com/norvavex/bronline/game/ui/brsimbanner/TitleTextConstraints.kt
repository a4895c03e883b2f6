/*
 * Places an element directly below titleText, 18 dp from the parent's start. Only the top and
 * start are linked, so the size stays at its default.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class TitleTextConstraints(private val titleText: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {

    override fun invoke(constrainScope: ConstrainScope) = with(constrainScope) {
        top.linkTo(titleText.bottom)
        start.linkTo(parent.start, 18.dp)
    }
}
