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
import com.norvavex.bronline.R

/**
 * Composable that draws the pager's left arrow.
 *
 * * `rotate(270f)` turns `ic_arrow_up` to point left.
 * * The arrow is dimmed while the pager is on the first page.
 */
class PagerArrowIcon(private val pagerState: PagerState) {

    @Composable
    operator fun invoke() {
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_up),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(0.09f).rotate(270f),
            tint = if (pagerState.currentPage == 0) colorResource(R.color.white25) else Color.White
        )
    }
}
