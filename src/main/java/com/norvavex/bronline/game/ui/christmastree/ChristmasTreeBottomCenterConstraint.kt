/*
 * Constraint block that centres an element horizontally in its parent and pins its bottom to the
 * parent's bottom.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

private data object ChristmasTreeBottomCenterConstraint : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.centerHorizontallyTo(scope.parent)
        scope.bottom.linkTo(scope.parent.bottom)
    }
}
