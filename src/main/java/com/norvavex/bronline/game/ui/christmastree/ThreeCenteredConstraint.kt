/*
 * Centres an element horizontally and puts it below vertical centre, with bias 0.65.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

internal val ThreeCenteredConstraint: ConstrainScope.() -> Unit = {
    centerVerticallyTo(parent, 0.65f)
    centerHorizontallyTo(parent)
}
