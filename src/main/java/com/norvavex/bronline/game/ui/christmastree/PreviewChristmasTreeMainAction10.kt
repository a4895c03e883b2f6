/*
 * Another callback that does nothing when invoked, for () -> Unit parameters.
 */
package com.norvavex.bronline.game.ui.christmastree

object PreviewChristmasTreeMainAction10 : () -> Unit {
    override fun invoke() {}
}
