/*
 * Constraint object that puts an element's end at button three's end, inset by the margin, and its
 * bottom on button three's top, so the element sits directly above that button.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class HintEndConstraint(
    private val btnUpgradeThreeRef: ConstrainedLayoutReference,
    private val upgradeHintEndMargin: Dp
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.end.linkTo(btnUpgradeThreeRef.end, upgradeHintEndMargin)
        constrainScope.bottom.linkTo(btnUpgradeThreeRef.top)
    }
}
