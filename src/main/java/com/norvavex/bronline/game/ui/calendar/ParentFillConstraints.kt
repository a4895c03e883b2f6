/*
 * Supplies a shared constraint block that centres an element horizontally within the parent and
 * pins it to the parent's top.
 */
package com.norvavex.bronline.game.ui.calendar

import androidx.constraintlayout.compose.ConstrainScope
import kotlin.jvm.functions.Function1

private object ParentFillConstraints : Function1<ConstrainScope, Unit> {
   override fun invoke(scope: ConstrainScope) {
      scope.linkTo(scope.parent.start, scope.parent.end)
      scope.top.linkTo(scope.parent.top)
   }
}
