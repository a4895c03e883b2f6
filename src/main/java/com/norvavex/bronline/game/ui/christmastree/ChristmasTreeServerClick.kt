package com.norvavex.bronline.game.ui.christmastree

/**
 * Represents the action to be performed when the server button in the Christmas Tree UI is clicked.
 * @property onTopListServerClick The function to be invoked when the server button is clicked.
 */
class ChristmasTreeServerClick(
    private val onTopListServerClick: () -> Unit
) : () -> Unit {
    /**
     * This function is called when the server button is clicked, and it invokes the provided
     * [onTopListServerClick] function to handle the action.
     */
    override fun invoke() {
        // Forwards every click unchanged; this wrapper adds no enabled check or debouncing of its
        // own.
        onTopListServerClick()
    }
}
