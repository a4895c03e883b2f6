/*
 * Renders upgrade three's button face by passing the shared cost and the enable flag to
 * ChristmasTreeUpgradeButton with right-to-left layout direction.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.LayoutDirection

@Composable
internal fun UpgradeThreeButtonContent(
    updateCost: Int,
    isUpgradeThreeEnable: Boolean
) {
    ChristmasTreeUpgradeButton(
        layoutDirection = LayoutDirection.Rtl,
        upgradeValue = updateCost,
        isUpgradeEnable = isUpgradeThreeEnable
    )
}
