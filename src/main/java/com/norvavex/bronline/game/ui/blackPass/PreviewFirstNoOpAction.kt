/*
 * Callback that does nothing, for use wherever a click handler is required but no action should
 * happen.
 */
package com.norvavex.bronline.game.ui.blackPass

internal object PreviewFirstNoOpAction : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
