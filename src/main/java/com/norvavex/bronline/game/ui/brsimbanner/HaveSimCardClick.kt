package com.norvavex.bronline.game.ui.brSimBanner

/**
 * Click callback that forwards to [onHaveSimCardClick].
 */
class HaveSimCardClick(private val onHaveSimCardClick: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Forwards every invocation as-is; repeated clicks are not filtered here.
        onHaveSimCardClick()
    }
}
