/*
 * Holds the rating screen state: the place, the rating cards and an optional background bitmap,
 * defaulting to 0, empty and null.
 */
package com.norvavex.bronline.game.gui.blackpass

import android.graphics.Bitmap
import com.norvavex.bronline.game.common.UiState
import com.norvavex.bronline.game.core.utils.attachment.rating.CommonRatingModel

data class BlackPassRatingUiState(
    val place: Int = 0,
    val ratingCards: List<CommonRatingModel> = listOf(),
    val bgImage: Bitmap? = null
): UiState
