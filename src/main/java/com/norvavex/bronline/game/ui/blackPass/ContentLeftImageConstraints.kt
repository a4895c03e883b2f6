/*
 * Constraint block for an image on the left of a content block: its end edge meets the block's
 * start edge, and it stretches vertically from the block's top to the parent's bottom.
 */
package com.norvavex.bronline.game.ui.blackPass

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class ContentLeftImageConstraints(
    private val blockContent: ConstrainedLayoutReference,
    private val sideImagesRatio: String
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            top.linkTo(blockContent.top)
            end.linkTo(blockContent.start)
            bottom.linkTo(parent.bottom)
            height = Dimension.fillToConstraints
            // Height fills the vertical constraints and width follows the width:height ratio, so
            // with "1:2" a 200dp-tall image is 100dp wide.
            width = Dimension.ratio(sideImagesRatio)
        }
    }
}
