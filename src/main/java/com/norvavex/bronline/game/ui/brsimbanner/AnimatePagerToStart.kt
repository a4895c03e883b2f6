/*
 * Springs the pager back to page 0 with bouncy damping and medium stiffness, suspending until the
 * scroll ends and leaving any tick counter untouched.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.animatePagerToStart() {
    animateScrollToPage(
        0,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium
        )
    )
}
