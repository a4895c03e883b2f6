package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.runtime.Composable

/**
 * initializes second upgrade button with provided params
 */
private class UpgradeTwoButton(
    private val updateCost: Int,
    private val isUpgradeTwoEnable: Boolean
): @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // layoutDirection is omitted here, so the button uses its declared default rather than Rtl.
        ChristmasTreeUpgradeButton(
            upgradeValue = updateCost,
            isUpgradeEnable = isUpgradeTwoEnable
        )
    }
}
