/*
 * Places the constrained element just before the question text: its end is linked to the text's
 * start with the given margin, and its vertical center matches the text's.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class QuestionTextEndConstraint(
    private val bagQuestionTextRef: ConstrainedLayoutReference,
    private val bagQuestionButtonRefEndMargin: Dp
): ConstraintAction {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.apply {
            end.linkTo(
                anchor = bagQuestionTextRef.start,
                margin = bagQuestionButtonRefEndMargin
            )
            // Without this vertical link the element would have only a horizontal constraint.
            centerVerticallyTo(bagQuestionTextRef)
        }
    }
}
