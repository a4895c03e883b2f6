/*
 * Wraps a get callback so that invoking this object runs it once.
 */
package com.norvavex.bronline.game.ui.blackPass

internal class ContentGetClickAction(
    private val onGetClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onGetClick()
    }
}
