/*
 * Wraps onGetClick as a function object and calls it once per invocation.
 */
package com.norvavex.bronline.game.ui.brSimBanner

class GetClickAction(private val onGetClick: () -> Unit) : () -> Unit {
    override fun invoke() = onGetClick()
}
