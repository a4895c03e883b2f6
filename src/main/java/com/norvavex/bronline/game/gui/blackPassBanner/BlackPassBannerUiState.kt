package com.norvavex.bronline.game.gui.blackPassBanner

import com.norvavex.bronline.game.common.UiState

/** The Black Pass banner: closed once one of its buttons was pressed. */
data class BlackPassBannerUiState(
    val isClosed: Boolean = false,
) : UiState
