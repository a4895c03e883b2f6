/*
 * Places an element directly after the referenced energy score element, centered vertically on it,
 * with no gap between the two.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class EnergyScoreConstraints(
    val energyScoreRef: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            start.linkTo(energyScoreRef.end)
            centerVerticallyTo(energyScoreRef)
        }
    }
}
