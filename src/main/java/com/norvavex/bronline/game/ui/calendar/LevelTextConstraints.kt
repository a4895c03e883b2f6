/*
 * Supplies a constraint block that puts an element directly under the title text, inset from the
 * body item's start edge.
 */
package com.norvavex.bronline.game.ui.calendar

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import kotlin.jvm.functions.Function1

private class LevelTextConstraints(
   private val titleTextRef: ConstrainedLayoutReference,
   private val bodyItemRef: ConstrainedLayoutReference,
   private val paddingForLvl: Dp
) : Function1<ConstrainScope, Unit> {
   override fun invoke(scope: ConstrainScope) {
      scope.top.linkTo(titleTextRef.bottom)
      // No end or bottom link is set here. For example, paddingForLvl of 8.dp puts the element's
      // start 8dp inside the body item's start.
      scope.start.linkTo(bodyItemRef.start, margin = paddingForLvl)
   }
}
