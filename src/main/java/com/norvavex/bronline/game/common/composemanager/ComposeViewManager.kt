/*
 * Hosts Compose content inside a ComposeView that sits in a View-based layout.
 */
package com.norvavex.bronline.game.common.composemanager

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

/** Puts Compose content into a [ComposeView] of a View-based screen (e.g. a list item). */
object ComposeViewManager {
    fun setComposableContentForKotlin(view: ComposeView, content: @Composable () -> Unit) {
        // Set before setContent. The composition is disposed when the view leaves its window or is
        // released from a RecyclerView pool, so recycled items don't keep old compositions.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        view.setContent(content)
    }
}
