package com.norvavex.bronline.game.ui.christmastree

import androidx.constraintlayout.compose.ConstrainScope

/**
 * Object provides constraints for positioning the ChristmasTreeFrame
 * within the Christmas tree user interface.
 */
object ChristmasTreeFrameConstraint: (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            // constraints for positioning the ChristmasTreeFrame
            // relative to the parent constraint layout: end, top and bottom.
            end.linkTo(anchor = parent.end)
            // Top and bottom links together centre the frame vertically. Without a start link, it
            // sits against the parent's end.
            top.linkTo(anchor = parent.top)
            bottom.linkTo(anchor = parent.bottom)
        }
    }
}
