/*
 * Supplies a constraint block that gives an element a fixed width, centred between the parent's
 * start and end, and the parent's full height.
 */
package com.norvavex.bronline.game.ui.calendar

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension
import kotlin.jvm.functions.Function1

private class TitleTextConstraints(
   private val titleTextRef: ConstrainedLayoutReference,
   private val paddingPrizeCard: Dp,
   private val widthInnerItem: Dp
) : Function1<ConstrainScope, Unit> {
   override fun invoke(scope: ConstrainScope) {
      // The top is offset from the reference's top edge, not its bottom, by paddingPrizeCard.
      scope.top.linkTo(titleTextRef.top, margin = paddingPrizeCard)
      scope.start.linkTo(scope.parent.start)
      scope.end.linkTo(scope.parent.end)
      scope.bottom.linkTo(scope.parent.bottom)
      // The width is exact and does not depend on the parent. For example, widthInnerItem of
      // 120.dp always yields 120dp, centred by the start and end links.
      scope.width = Dimension.value(widthInnerItem)
      scope.height = Dimension.matchParent
   }
}
