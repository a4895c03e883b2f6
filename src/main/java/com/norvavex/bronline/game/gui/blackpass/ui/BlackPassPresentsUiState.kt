/*
 * Deprecated UI state holding a premium status and an optional season icon; the button label is
 * computed from that status.
 */
package com.norvavex.bronline.game.gui.blackpass.ui

import android.graphics.Bitmap
import androidx.annotation.StringRes
import com.norvavex.bronline.R
import com.norvavex.bronline.game.common.UiState

@Deprecated("логика перенесена в BlackPassMainUIState")
data class BlackPassPresentsUiState(
    val premiumStatus: Int = 0,
    val seasonIcon: Bitmap? = null,
) : UiState {
    /**
     * Status 2 picks the premium deluxe label; any other value, including the default 0, falls
     * back to the common get text.
     */
    @get:StringRes
    val btnText: Int
        get() = if (premiumStatus == 2) R.string.black_pass_present_premium_deluxe_button
                else R.string.common_get
}
