/*
 * Constraint block that pins an element to the parent's start edge with a vertical bias of 0.1, so
 * 400px of free height puts 40px above it.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

private data object ChristmasTreeStartCenterConstraint : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.start.linkTo(scope.parent.start)
        scope.centerVerticallyTo(scope.parent, 0.1f)
    }
}
