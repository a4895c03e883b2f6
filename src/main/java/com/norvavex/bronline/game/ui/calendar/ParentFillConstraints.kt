package com.norvavex.bronline.game.ui.calendar

import androidx.constraintlayout.compose.ConstrainScope
import kotlin.jvm.functions.Function1

private object ParentFillConstraints : Function1<ConstrainScope, Unit> {
   /**
    * Centred horizontally in the parent and pinned to its top, with the bottom left free.
    */
   override fun invoke(p1: ConstrainScope) {
      p1.linkTo(p1.parent.start, p1.parent.end)
      p1.top.linkTo(p1.parent.top)
   }
}
