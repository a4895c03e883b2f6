/*
 * Starts a non-blocking spring back to page 0 in the given scope, and skips the launch when
 * already there.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun PagerState.returnPagerToStart(coroutineScope: CoroutineScope) {
    if (currentPage != 0) {
        coroutineScope.launch {
            animatePagerToStart()
        }
    }
}
