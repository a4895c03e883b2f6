/*
 * Draws a banner whose cropped background moves opposite to the banner content, both following one
 * shared horizontal offset. The offset and tick counter are Compose states owned by the caller,
 * and reading them inside invoke recomposes this UI whenever the caller writes to them. Both
 * clicks go to one view model through separate wrappers.
 */
package com.norvavex.bronline.game.ui.blackPass

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale

import com.norvavex.bronline.game.gui.blackPassBanner.BlackPassBannerUiState
import com.norvavex.bronline.game.gui.blackPassBanner.viewModel.BlackPassBannerViewModel
import com.norvavex.bronline.game.ui.widget.utils.ImageBitmap

/**
 * Holds the states themselves, not their values, so later writes still reach the UI.
 */
class BlackPassBannerGuiAnimatedContent(
    private val state: BlackPassBannerUiState,
    private val offX: MutableFloatState,
    private val ticks: MutableIntState,
    private val viewModel: BlackPassBannerViewModel
) {

    /**
     * The background box is emitted first, so the content draws above it; with offX at 20 the
     * background is translated by -20 px while the content receives offsetX 20.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Background is slightly enlarged and shifted against the content offset
        Box(
            modifier = Modifier
                .fillMaxSize()
                .scale(1.1f, 1.1f)
                .graphicsLayer(translationX = -offX.floatValue),
            contentAlignment = Alignment.TopStart
        ) {
            ImageBitmap(
                image = state.bgImage,
                modifier = Modifier
                    .fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        // The close button shows only while ticks holds exactly 3.
        BlackPassBannerContent(
            modifier = Modifier,
            showBtnClose = ticks.intValue == 3,
            bitmapMap = state.bitmapMap,
            imgSplitDeluxeCar = state.imgSplitDeluxeCar,
            offsetX = offX.floatValue,
            nameMainPrize = state.nameMainPrize,
            onGetClick = BannerButtonOneClick(viewModel),
            onCloseClick = BannerButtonZeroClick(viewModel),
        )
    }
}
