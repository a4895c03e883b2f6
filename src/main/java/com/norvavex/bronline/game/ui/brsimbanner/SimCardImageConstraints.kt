/*
 * Centers an element horizontally in the parent and rests it 6 dp above textHaveSimCard. Both of
 * its dimensions are fractions of the parent.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

class SimCardImageConstraints(private val textHaveSimCard: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {

    override fun invoke(constrainScope: ConstrainScope) = with(constrainScope) {
        start.linkTo(parent.start)
        end.linkTo(parent.end)
        bottom.linkTo(textHaveSimCard.top, 6.dp)
        height = Dimension.percent(0.11794872f)
        // The width follows only the parent's width, so a 400 dp wide parent gives about 101 dp.
        width = Dimension.percent(0.2535545f)
    }
}
