package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

/**
 * Object provides constraints for positioning the ChristmasTreeServerButton
 * within the Christmas tree user interface.
 */
object ChristmasTreeServerButtonConstraint : (ConstrainScope) -> Unit {
    /**
     * This function is invoked to set the constraints for the ChristmasTreeServerButton.
     */
    override fun invoke(scope: ConstrainScope) {
        scope.centerHorizontallyTo(scope.parent, bias = 0.95f)
        // Same 0.95 horizontal bias as the player button keeps both in one column; vertical 0.75
        // places this one above it at 0.90.
        scope.centerVerticallyTo(scope.parent, bias = 0.75f)
    }
}
