/*
 * Wraps the info callback as a function object, and each call forwards straight to it.
 */
package com.norvavex.bronline.game.ui.christmastree

class InfoButtonClickAction(
    private val onInfoClick: () -> Unit
): () -> Unit {

    override fun invoke() {
        onInfoClick()
    }
}
