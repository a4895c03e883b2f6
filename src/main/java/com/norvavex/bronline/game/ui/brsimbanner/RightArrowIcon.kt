/*
 * Draws the pager's right arrow inside a ConstraintLayout: the caller passes the layout scope so
 * invoke can call constrainAs with the given reference. The tint depends on
 * pagerState.currentPage, which is read during composition, so a page change redraws the arrow.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.norvavex.bronline.R

/**
 * Composable that draws the pager's right arrow, anchored to the pager's end edge.
 * The arrow is dimmed while the pager is on page 1.
 */
class RightArrowIcon(
    private val scope: ConstraintLayoutScope,
    private val rightArrowButton: ConstrainedLayoutReference,
    private val horizontalPager: ConstrainedLayoutReference,
    private val pagerState: PagerState
) {
    /**
     * Call this only from inside the ConstraintLayout content that owns scope, because constrainAs
     * works only there.
     */
    @Composable
    operator fun invoke() {
        with(scope) {
            Icon(
                painter = painterResource(id = R.drawable.ic_arrow_up),
                contentDescription = null,
                modifier = Modifier.constrainAs(rightArrowButton) {
                    // Linking both top and bottom to the pager centres the arrow vertically at the
                    // pager's end edge. These are the same links that PagerConstraints sets.
                    end.linkTo(horizontalPager.end)
                    top.linkTo(horizontalPager.top)
                    bottom.linkTo(horizontalPager.bottom)
                }.rotate(90f).fillMaxSize(0.09f),
                tint = if (pagerState.currentPage == 1) colorResource(R.color.white25) else Color.White
            )
        }
    }
}
