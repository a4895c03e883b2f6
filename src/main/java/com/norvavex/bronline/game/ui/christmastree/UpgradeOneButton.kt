package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.LayoutDirection

/**
 * initializes first upgrade button with provided params
 */
private class UpgradeOneButton(
    private val updateCost: Int,
    private val isUpgradeOneEnable: Boolean
): @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Passes LayoutDirection.Rtl as layoutDirection. UpgradeTwoButton leaves that parameter at
        // its declared default.
        ChristmasTreeUpgradeButton(
            layoutDirection = LayoutDirection.Rtl,
            upgradeValue = updateCost,
            isUpgradeEnable = isUpgradeOneEnable
        )
    }
}
