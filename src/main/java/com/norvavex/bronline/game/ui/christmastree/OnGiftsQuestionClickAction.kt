/*
 * Adapts a plain callback to ClickAction; invoking it calls onGiftsQuestionClick.
 */
package com.norvavex.bronline.game.ui.christmastree

class OnGiftsQuestionClickAction(private val onGiftsQuestionClick: () -> Unit): ClickAction {
    override fun invoke() = onGiftsQuestionClick()
}
