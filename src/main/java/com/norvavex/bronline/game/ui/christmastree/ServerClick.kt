package com.norvavex.bronline.game.ui.christmastree

/**
 * lambda for click on server christmas tree
 */
private class ServerClick(
    private val onChristmasTreeServerClick: () -> Unit
): (() -> Unit) {
    /**
     * Calling this forwards to the stored server-tree callback with no arguments.
     */
    override fun invoke() =
        onChristmasTreeServerClick()
}
