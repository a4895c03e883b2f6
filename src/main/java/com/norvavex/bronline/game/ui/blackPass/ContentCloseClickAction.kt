/*
 * Wraps a close callback so that invoking this object runs it once.
 */
package com.norvavex.bronline.game.ui.blackPass

internal class ContentCloseClickAction(
    private val onCloseClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onCloseClick()
    }
}
