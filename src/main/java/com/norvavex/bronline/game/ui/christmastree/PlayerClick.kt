package com.norvavex.bronline.game.ui.christmastree

/**
 * lambda for click on player christmas tree
 */
private class PlayerClick(
    private val onChristmasTreePlayerClick: () -> Unit
): (() -> Unit) {
    /**
     * Calling this forwards to the stored player-tree callback with no arguments.
     */
    override fun invoke() =
        onChristmasTreePlayerClick()
}
