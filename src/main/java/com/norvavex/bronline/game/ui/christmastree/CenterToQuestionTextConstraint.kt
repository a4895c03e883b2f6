/*
 * Constraint action that centers the constrained element on the question-text reference, both
 * horizontally and vertically, through centerTo.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class CenterToQuestionTextConstraint(
    private val bagQuestionTextRef: ConstrainedLayoutReference
): ConstraintAction {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.apply {
            centerTo(bagQuestionTextRef)
        }
    }
}
