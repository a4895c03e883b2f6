/*
 * Adapts a plain callback to ClickAction; invoking it calls onBagClick.
 */
package com.norvavex.bronline.game.ui.christmastree

class OnBagClickAction(private val onBagClick: () -> Unit): ClickAction {
    override fun invoke() = onBagClick()
}
