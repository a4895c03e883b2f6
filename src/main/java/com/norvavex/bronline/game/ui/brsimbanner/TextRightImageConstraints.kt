/*
 * Stretches an element over the vertical gap from titleText's bottom to textRightImage's top,
 * starts it at textHaveSimCard's end, and derives its width from that height.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

class TextRightImageConstraints(
    private val titleText: ConstrainedLayoutReference,
    private val textHaveSimCard: ConstrainedLayoutReference,
    private val textRightImage: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {

    override fun invoke(constrainScope: ConstrainScope) = with(constrainScope) {
        top.linkTo(titleText.bottom)
        start.linkTo(textHaveSimCard.end)
        bottom.linkTo(textRightImage.top)
        // The width-to-height ratio is 1:0.8653846, so a box 100 dp tall becomes about 115.6 dp
        // wide.
        width = Dimension.ratio("1:0.8653846153846154")
        height = Dimension.fillToConstraints
    }
}
