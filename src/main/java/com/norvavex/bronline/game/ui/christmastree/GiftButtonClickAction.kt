/*
 * Wraps a callback as a function object, and each call forwards straight to it.
 */
package com.norvavex.bronline.game.ui.christmastree

class GiftButtonClickAction(
    private val onWantBuyGiftClick: () -> Unit
): () -> Unit {

    override fun invoke() {
        onWantBuyGiftClick()
    }
}
