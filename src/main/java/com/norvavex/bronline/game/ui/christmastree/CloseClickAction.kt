/*
 * Runs exactly one of two callbacks per click: the hint-close callback while info is visible,
 * otherwise the regular close callback.
 */
package com.norvavex.bronline.game.ui.christmastree

class CloseClickAction(
    private val isInfoVisible: Boolean,
    private val onCloseHintClick: () -> Unit,
    private val onCloseClick: () -> Unit
): () -> Unit {

    override fun invoke() {
        if (isInfoVisible) {
            onCloseHintClick()
        } else {
            onCloseClick()
        }
    }
}
