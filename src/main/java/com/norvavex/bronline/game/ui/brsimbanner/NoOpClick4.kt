package com.norvavex.bronline.game.ui.brSimBanner

/**
 * A callback that does nothing on invoke.
 */
object NoOpClick4 : () -> Unit {
    /**
     * A single shared instance, so passing it never allocates a new lambda.
     */
    override fun invoke() = Unit
}
