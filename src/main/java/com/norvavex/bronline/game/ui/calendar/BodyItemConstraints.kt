/*
 * Supplies a constraint block that places an element in the vertical gap between the title text
 * and the bottom text, aligned to the body item's horizontal edges.
 */
package com.norvavex.bronline.game.ui.calendar

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import kotlin.jvm.functions.Function1

private class BodyItemConstraints(
   private val titleTextRef: ConstrainedLayoutReference,
   private val bodyItemRef: ConstrainedLayoutReference,
   private val bottomTextRef: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
   override fun invoke(scope: ConstrainScope) {
      scope.top.linkTo(titleTextRef.bottom)
      scope.start.linkTo(bodyItemRef.start)
      scope.end.linkTo(bodyItemRef.end)
      // With both top and bottom linked, an element shorter than the gap sits centred in it.
      scope.bottom.linkTo(bottomTextRef.top)
   }
}
