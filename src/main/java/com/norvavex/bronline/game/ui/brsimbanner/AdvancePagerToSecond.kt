/*
 * Springs the pager to page index 1 with bouncy damping and medium-low stiffness, then zeroes the
 * caller's tick counter.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

internal suspend fun PagerState.advancePagerToSecond(ticksForPager: MutableIntState) {
    animateScrollToPage(
        1,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMediumLow
        )
    )
    // Runs only after the scroll suspend call has returned.
    ticksForPager.intValue = 0
}
