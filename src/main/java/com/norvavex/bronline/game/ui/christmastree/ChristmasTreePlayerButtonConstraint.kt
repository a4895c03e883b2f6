package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

/**
 * Object provides constraints for positioning the ChristmasTreePlayerButton
 * within the Christmas tree user interface.
 */
object ChristmasTreePlayerButtonConstraint : (ConstrainScope) -> Unit {
    /**
     * This function is invoked to set the constraints for the ChristmasTreePlayerButton.
     */
    override fun invoke(scope: ConstrainScope) {
        scope.centerHorizontallyTo(other = scope.parent, bias = 0.95f)
        // Vertical 0.90 places this button below the server button at 0.75. Both use the 0.95
        // horizontal bias, so they form one column.
        scope.centerVerticallyTo(other = scope.parent, bias = 0.90f)
    }
}
