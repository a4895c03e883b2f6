/*
 * Wraps the close-button callback as a function object that forwards each call.
 */
package com.norvavex.bronline.game.ui.minigameevents

internal class MiniGameEventsCloseClick(
    private val onCloseBtnClick: () -> Unit
) : () -> Unit {

    override fun invoke() {
        onCloseBtnClick()
    }

}
