/*
 * Shows a CloudArrowBottomBlock that holds UpgradeThreeHintText. The block has a fixed size taken
 * from dimension resources and is placed against button three by a remembered HintEndConstraint.
 * It also takes the same _120sdp horizontal offset that UpgradeThreeBlockContent gives button
 * three.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.norvavex.bronline.R
import com.norvavex.bronline.game.ui.widget.block.cloud.CloudArrowBottomBlock

@Composable
internal fun UpgradeThreeHintContent(
    constraintLayoutScope: ConstraintLayoutScope,
    btnUpgradeThreeHintRef: ConstrainedLayoutReference,
    btnUpgradeThreeRef: ConstrainedLayoutReference,
    upgradeHintEndMargin: Dp
) {
    CloudArrowBottomBlock(
        modifier = constraintLayoutScope.run {
            // The size is fixed at _36sdp by _135sdp. Offset comes last because the constraint
            // anchors use button three's unshifted position, and offset only moves placement after
            // the constraints are solved. Repeating the button's _120sdp shift keeps the bubble
            // over the button as it is actually drawn.
            Modifier
                .height(dimensionResource(id = R.dimen._36sdp))
                .width(dimensionResource(id = R.dimen._135sdp))
                .constrainAs(
                    ref = btnUpgradeThreeHintRef,
                    constrainBlock = remember(
                        btnUpgradeThreeRef,
                        upgradeHintEndMargin
                    ) {
                        // remember, keyed on the button ref and the margin, returns the same
                        // HintEndConstraint instance across recompositions and creates a new one
                        // only when either key changes.
                        HintEndConstraint(
                            btnUpgradeThreeRef = btnUpgradeThreeRef,
                            upgradeHintEndMargin = upgradeHintEndMargin,
                        )
                    }
                )
                .offset(
                    x = dimensionResource(id = R.dimen._120sdp)
                )
        },
        textContent = { UpgradeThreeHintText() }
    )
}
