/*
 * Springs the pager to page 0 with bouncy damping and medium-low stiffness, which is softer than
 * animatePagerToStart, then zeroes the caller's tick counter.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

internal suspend fun PagerState.rewindPagerToFirst(ticksForPager: MutableIntState) {
    animateScrollToPage(
        0,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMediumLow
        )
    )
    ticksForPager.intValue = 0
}
