package com.norvavex.bronline.game.ui.brSimBanner

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * Anchors a child to span the full parent width, sitting just above [footnote].
 *
 * @param footnote reference above which the child sits.
 */
class FootnoteConstraints(private val footnote: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            // Keeps the child stacked directly above footnote; the start and end links centre it
            // horizontally in the parent.
            bottom.linkTo(footnote.top)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
        }
    }
}
