package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * Anchors a child 2 dp above the parent's bottom edge, aligned with the start of [textPurchase].
 *
 * @param textPurchase reference whose start edge the child aligns with.
 */
class TextPurchaseConstraints(private val textPurchase: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            // Only start is linked horizontally, so the child extends rightward from
            // textPurchase's start, 2 dp above the bottom.
            bottom.linkTo(parent.bottom, margin = 2.dp)
            start.linkTo(textPurchase.start)
        }
    }
}
