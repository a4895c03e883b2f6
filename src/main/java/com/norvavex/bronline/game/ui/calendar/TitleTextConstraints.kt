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
   /**
    * The top follows the title text's top plus the card padding. Start, end and bottom follow the
    * parent, the width is fixed, and the height matches the parent.
    */
   override fun invoke(p1: ConstrainScope) {
      p1.top.linkTo(titleTextRef.top, margin = paddingPrizeCard)
      p1.start.linkTo(p1.parent.start)
      p1.end.linkTo(p1.parent.end)
      p1.bottom.linkTo(p1.parent.bottom)
      p1.width = Dimension.value(widthInnerItem)
      p1.height = Dimension.matchParent
   }
}
