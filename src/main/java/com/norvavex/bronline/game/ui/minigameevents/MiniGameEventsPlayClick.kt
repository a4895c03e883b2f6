/*
 * Wraps the play-button callback as a function object that forwards each call.
 */
package com.norvavex.bronline.game.ui.minigameevents

internal class MiniGameEventsPlayClick(
    private val onPlayBtnClick: () -> Unit
) : () -> Unit {

    override fun invoke() {
        onPlayBtnClick()
    }

}
