/*
 * Constraint block for an image on the right of a content block: its start edge meets the block's
 * end edge, and it stretches vertically from the block's top to the parent's bottom.
 */
package com.norvavex.bronline.game.ui.blackPass

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class ContentRightImageConstraints(
    private val blockContent: ConstrainedLayoutReference,
    private val sideImagesRatio: String
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            top.linkTo(blockContent.top)
            start.linkTo(blockContent.end)
            bottom.linkTo(parent.bottom)
            height = Dimension.fillToConstraints
            // Height fills the vertical constraints and width follows the width:height ratio, so
            // with "1:2" a 200dp-tall image is 100dp wide.
            width = Dimension.ratio(sideImagesRatio)
        }
    }
}
