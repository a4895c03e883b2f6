/*
 * Draws the first two upgrade purchase buttons inside a ConstraintLayout scope supplied by the
 * caller. Each button is placed by its own constraint block and then shifted horizontally. Both
 * buttons share one MutableState and the same onTurnBlockingLoadingClick callback, so whatever
 * ClickAnimateBlock writes into that state is seen by both. Each button is passed enabled only
 * when the info overlay is hidden, its own upgrade is enabled and clicks are not blocked.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.norvavex.bronline.R
import com.norvavex.bronline.game.ui.widget.block.ClickAnimateBlock

@Composable
internal fun UpgradeOneAndTwoContent(
    constraintLayoutScope: ConstraintLayoutScope,
    btnUpgradeOneRef: ConstrainedLayoutReference,
    isInfoVisible: Boolean,
    isUpgradeOneEnable: Boolean,
    isBlockClick: Boolean,
    isButtonEnabledState: MutableState<Boolean>,
    onTurnBlockingLoadingClick: () -> Unit,
    onBuyUpgradeOneClick: () -> Unit,
    btnUpgradeTwoRef: ConstrainedLayoutReference,
    upgradeOneOffsetX: Dp,
    isUpgradeTwoEnable: Boolean,
    onBuyUpgradeTwoClick: () -> Unit,
    updateCost: Int
) {
    // Example: with isInfoVisible false, isUpgradeOneEnable true and isBlockClick false, enabled
    // is true; flipping any one of the three makes it false.
    ClickAnimateBlock(
        modifier = constraintLayoutScope.run {
            Modifier
                .constrainAs(
                    ref = btnUpgradeOneRef,
                    constrainBlock = UpgradeOneConstraint
                )
                .offset(x = dimensionResource(id = R.dimen._100sdp))
        },
        enabled = !isInfoVisible && isUpgradeOneEnable && !isBlockClick,
        buttonEnabledState = isButtonEnabledState,
        isControlButtonVisible = true,
        onButtonEnabledUpdate = onTurnBlockingLoadingClick,
        onClick = onBuyUpgradeOneClick,
        bottomContentCenterContent = {
            UpgradeOneButtonContent(
                updateCost = updateCost,
                isUpgradeOneEnable = isUpgradeOneEnable
            )
        }
    )

    // The second button takes its shift from upgradeOneOffsetX rather than from a fixed resource,
    // so the caller controls its horizontal placement. It shows the same updateCost as the first
    // button.
    ClickAnimateBlock(
        modifier = constraintLayoutScope.run {
            Modifier
                .constrainAs(
                    ref = btnUpgradeTwoRef,
                    constrainBlock = UpgradeTwoConstraint
                )
                .offset(x = upgradeOneOffsetX)
        },
        enabled = !isInfoVisible && isUpgradeTwoEnable && !isBlockClick,
        buttonEnabledState = isButtonEnabledState,
        isControlButtonVisible = true,
        onButtonEnabledUpdate = onTurnBlockingLoadingClick,
        onClick = onBuyUpgradeTwoClick,
        bottomContentCenterContent = {
            UpgradeTwoButtonContent(
                updateCost = updateCost,
                isUpgradeTwoEnable = isUpgradeTwoEnable
            )
        }
    )
}
