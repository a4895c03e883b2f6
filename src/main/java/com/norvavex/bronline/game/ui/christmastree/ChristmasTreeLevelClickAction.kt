/*
 * Wraps the level-click callback in a named Function0 whose invoke only forwards the call.
 */
package com.norvavex.bronline.game.ui.christmastree

private class ChristmasTreeLevelClickAction(
    private val onLevelChristmasTreeClick: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onLevelChristmasTreeClick()
    }
}
