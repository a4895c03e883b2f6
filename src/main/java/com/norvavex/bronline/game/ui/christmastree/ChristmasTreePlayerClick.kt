package com.norvavex.bronline.game.ui.christmastree

/**
 * Represents the action to be performed when the player button in the Christmas Tree UI is clicked.
 * @property onTopListPlayerClick The function to be invoked when the player button is clicked.
 */
class ChristmasTreePlayerClick(
    private val onTopListPlayerClick: () -> Unit
) : () -> Unit {
    /**
     * This function is called when the player button is clicked, and it invokes the provided
     * [onTopListPlayerClick] function to handle the action.
     */
    override fun invoke() {
        // Forwards every click unchanged; this wrapper adds no enabled check or debouncing of its
        // own.
        onTopListPlayerClick()
    }
}
