/*
 * Supplies a constraint block that pins an element to the top-end corner of the bottom text, inset
 * by one padding value.
 */
package com.norvavex.bronline.game.ui.calendar

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import kotlin.jvm.functions.Function1

private class LockIconConstraints(
   private val bottomTextRef: ConstrainedLayoutReference,
   private val paddingForLock: Dp
) : Function1<ConstrainScope, Unit> {
   override fun invoke(scope: ConstrainScope) {
      scope.bottom.linkTo(bottomTextRef.top, margin = paddingForLock)
      // The same margin applies on both axes. For example, 4.dp puts the element 4dp above the
      // text and 4dp in from its end.
      scope.end.linkTo(bottomTextRef.end, margin = paddingForLock)
   }
}
