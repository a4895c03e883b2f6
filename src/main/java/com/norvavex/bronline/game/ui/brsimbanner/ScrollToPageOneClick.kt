package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.animation.core.spring
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Arrow-click callback that springs the pager onto page 1.
 *
 * Does nothing when the pager is already on page 1.
 *
 * @param pagerState used to read `currentPage` at the time of the click.
 * @param coroutineScope scope in which the animation is launched.
 */
class ScrollToPageOneClick(
    private val pagerState: PagerState,
    private val coroutineScope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        // currentPage is read at click time, so no animation is launched while page 1 is current.
        if (pagerState.currentPage != 1) {
            coroutineScope.launch {
                // Offset 0 lands exactly on the page; dampingRatio 0.5 overshoots and bounces
                // before settling.
                pagerState.animateScrollToPage(
                    page = 1,
                    pageOffsetFraction = 0.0f,
                    animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
                )
            }
        }
    }
}
