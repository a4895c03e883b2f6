package com.norvavex.bronline.game.gui.blackPassBanner

import android.graphics.Bitmap
import com.norvavex.bronline.game.common.UiState

/**
 * The Black Pass banner: its images by file name ([bitmapMap]; the banner shows once one is there),
 * the main prize, and whether it was closed by one of its buttons.
 */
data class BlackPassBannerUiState(
    val isClosed: Boolean = false,
    val bitmapMap: Map<String, Bitmap> = emptyMap(),
    val imgSplitDeluxeCar: Bitmap? = null,
    val nameMainPrize: String = "",
    val bgImage: Bitmap? = null,
) : UiState
