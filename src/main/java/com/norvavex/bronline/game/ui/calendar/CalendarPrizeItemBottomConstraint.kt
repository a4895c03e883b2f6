package com.norvavex.bronline.game.ui.calendar

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

/**
 * Constraints for the bottom text: pinned to the parent's bottom and spanning the width of the body item.
 */
internal class CalendarPrizeItemBottomConstraint(
    private val bodyItemRef: ConstrainedLayoutReference,
    private val heightBottomText: Dp
) : (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(scope.parent.bottom)
        scope.start.linkTo(bodyItemRef.start)
        scope.end.linkTo(bodyItemRef.end)
        // Start and end come from the card, so fillToConstraints makes the bottom text exactly as
        // wide as the card, not the parent.
        scope.width = Dimension.fillToConstraints
        scope.height = Dimension.value(heightBottomText)
    }
}
