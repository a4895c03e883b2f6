/*
 * Draws a fixed-size cloud hint with a text label, pinned to the left of the server top-list
 * button. It is laid out within the ConstraintLayout scope and references the caller passes in.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.norvavex.bronline.R
import com.norvavex.bronline.game.ui.widget.block.cloud.CloudArrowRightBlock

/**
 * Composable function for the content of a server hint in the Christmas Tree UI.
 */
@Composable
fun ChristmasTreeServerHintContent(
    constraintLayoutScope: ConstraintLayoutScope,
    btnTopListServerHintRef: ConstrainedLayoutReference,
    btnTopListServerRef: ConstrainedLayoutReference
) {
    with(constraintLayoutScope) {
        // The block is 27sdp high and 144sdp wide. ChristmasTreeServerHintConstraint links its end
        // to the server button's start and centers it vertically on that button, so it sits
        // directly to the button's left.
        CloudArrowRightBlock(
            modifier = Modifier
                .height(dimensionResource(R.dimen._27sdp))
                .width(dimensionResource(R.dimen._144sdp))
                .constrainAs(
                    ref = btnTopListServerHintRef,
                    constrainBlock = ChristmasTreeServerHintConstraint(
                        btnTopListServerRef = btnTopListServerRef
                    )
                )
        ) {
            // The label is a hardcoded literal rather than a string resource.
            Text(text = "Top servers")
        }
    }
}
