/*
 * Lays out the upgrade buttons and the hint for one ConstraintLayout scope, switching on
 * isInfoVisible. Buttons one and two are grouped under isInfoVisible.IfFalse, and the hint bubble
 * anchored to button three is under IfTrue. Button three is emitted in either state, centred by
 * ThreeCenteredConstraint and shifted by _120sdp. All three buttons share one enabled-state
 * MutableState, one blocking callback and one updateCost, so a press on any of them goes through
 * the same state.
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
import com.norvavex.bronline.game.core.extension.IfFalse
import com.norvavex.bronline.game.core.extension.IfTrue
import com.norvavex.bronline.game.ui.widget.block.ClickAnimateBlock

@Composable
internal fun UpgradeThreeBlockContent(
    isInfoVisible: Boolean,
    constraintLayoutScope: ConstraintLayoutScope,
    btnUpgradeThreeRef: ConstrainedLayoutReference,
    isUpgradeThreeEnable: Boolean,
    isBlockClick: Boolean,
    isButtonEnabledState: MutableState<Boolean>,
    onTurnBlockingLoadingClick: () -> Unit,
    onBuyUpgradeThreeClick: () -> Unit,
    btnUpgradeOneRef: ConstrainedLayoutReference,
    isUpgradeOneEnable: Boolean,
    onBuyUpgradeOneClick: () -> Unit,
    btnUpgradeTwoRef: ConstrainedLayoutReference,
    upgradeOneOffsetX: Dp,
    isUpgradeTwoEnable: Boolean,
    onBuyUpgradeTwoClick: () -> Unit,
    updateCost: Int,
    btnUpgradeThreeHintRef: ConstrainedLayoutReference,
    upgradeHintEndMargin: Dp
) {
    // Buttons one and two and the hint below are gated on the same flag in opposite senses, so the
    // two groups appear under opposite values of isInfoVisible.
    isInfoVisible.IfFalse {
        UpgradeOneAndTwoContent(
            constraintLayoutScope = constraintLayoutScope,
            btnUpgradeOneRef = btnUpgradeOneRef,
            isInfoVisible = isInfoVisible,
            isUpgradeOneEnable = isUpgradeOneEnable,
            isBlockClick = isBlockClick,
            isButtonEnabledState = isButtonEnabledState,
            onTurnBlockingLoadingClick = onTurnBlockingLoadingClick,
            onBuyUpgradeOneClick = onBuyUpgradeOneClick,
            btnUpgradeTwoRef = btnUpgradeTwoRef,
            upgradeOneOffsetX = upgradeOneOffsetX,
            isUpgradeTwoEnable = isUpgradeTwoEnable,
            onBuyUpgradeTwoClick = onBuyUpgradeTwoClick,
            updateCost = updateCost
        )
    }

    // Button three sits outside both gates. When isInfoVisible is true, !isInfoVisible makes its
    // enabled value false whatever the other flags are, so the button stays on screen but disabled
    // while the hint points at it.
    ClickAnimateBlock(
        modifier = constraintLayoutScope.run {
            // The hint in UpgradeThreeHintContent applies the same _120sdp offset, which keeps the
            // hint lined up with this shifted button.
            Modifier
                .constrainAs(
                    ref = btnUpgradeThreeRef,
                    constrainBlock = ThreeCenteredConstraint
                )
                .offset(x = dimensionResource(id = R.dimen._120sdp))
        },
        enabled = !isInfoVisible && isUpgradeThreeEnable && !isBlockClick,
        buttonEnabledState = isButtonEnabledState,
        isControlButtonVisible = true,
        onButtonEnabledUpdate = onTurnBlockingLoadingClick,
        onClick = onBuyUpgradeThreeClick,
        bottomContentCenterContent = {
            UpgradeThreeButtonContent(
                updateCost = updateCost,
                isUpgradeThreeEnable = isUpgradeThreeEnable
            )
        }
    )


    // The hint is constrained against btnUpgradeThreeRef, which the ClickAnimateBlock above binds
    // through constrainAs in this same scope.
    isInfoVisible.IfTrue {
        //UPDATE THREE HINT
        UpgradeThreeHintContent(
            constraintLayoutScope = constraintLayoutScope,
            btnUpgradeThreeHintRef = btnUpgradeThreeHintRef,
            btnUpgradeThreeRef = btnUpgradeThreeRef,
            upgradeHintEndMargin = upgradeHintEndMargin
        )
    }
}
