package com.norvavex.bronline.game.ui.calendar

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import kotlin.jvm.functions.Function1

private class BodyItemConstraints(
   private val titleTextRef: ConstrainedLayoutReference,
   private val bodyItemRef: ConstrainedLayoutReference,
   private val bottomTextRef: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
   /**
    * Spans the gap from the title text's bottom to the bottom text's top, with side edges matching
    * the body item.
    */
   override fun invoke(p1: ConstrainScope) {
      p1.top.linkTo(titleTextRef.bottom)
      p1.start.linkTo(bodyItemRef.start)
      p1.end.linkTo(bodyItemRef.end)
      p1.bottom.linkTo(bottomTextRef.top)
   }
}
