/*
 * Wraps onCloseClick as a function object and calls it once per invocation.
 */
package com.norvavex.bronline.game.ui.brSimBanner

class CloseClickAction(private val onCloseClick: () -> Unit) : () -> Unit {
    override fun invoke() = onCloseClick()
}
