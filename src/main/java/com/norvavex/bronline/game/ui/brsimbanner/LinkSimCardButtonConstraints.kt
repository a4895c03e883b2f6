/*
 * Places an element just above textHaveSimCard, in the horizontal gap between the end of
 * buttonWatchTarif and the parent's end.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class LinkSimCardButtonConstraints(
    private val textHaveSimCard: ConstrainedLayoutReference,
    private val buttonWatchTarif: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) = with(constrainScope) {
        bottom.linkTo(textHaveSimCard.top)
        end.linkTo(parent.end)
        // Start and end are both linked and no width is set, so the element is centered in that
        // gap.
        start.linkTo(buttonWatchTarif.end)
    }
}
