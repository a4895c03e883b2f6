package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * Class provides constraints for positioning the ChristmasTreeServerHint
 * within the Christmas tree user interface.
 */
class ChristmasTreeServerHintConstraint(
    private val btnTopListServerRef: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    /**
     * This function is invoked to set the constraints for the ChristmasTreeServerHint.
     */
    override fun invoke(scope: ConstrainScope) {
        // The hint ends where the button starts and is centred on it vertically, so it moves with
        // the button.
        scope.end.linkTo(anchor = btnTopListServerRef.start)
        scope.centerVerticallyTo(other = btnTopListServerRef)
    }
}
