package com.norvavex.bronline.game.ui.christmastree

/**
 * lambda for click on energy info
 */
private class EnergyInfoClick(
    private val onEnergyInfoClick: () -> Unit
): (() -> Unit) {
    /**
     * Each call runs the stored callback once and returns its Unit result.
     */
    override fun invoke() =
        onEnergyInfoClick()
}
