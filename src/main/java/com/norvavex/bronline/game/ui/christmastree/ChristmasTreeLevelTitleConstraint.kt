/*
 * Constraint block that links an element's top to the parent's top, offset by the given margin,
 * and centres it horizontally in the parent.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope

private class ChristmasTreeLevelTitleConstraint(
    private val levelTitleRefMarginTop: Dp
) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(scope.parent.top, margin = levelTitleRefMarginTop)
        scope.centerHorizontallyTo(scope.parent)
    }
}
