/*
 * Holds the banner's UI state and updates it from IO coroutines. loadImages fills bitmapMap from
 * the image archive. sendButtonClicked forwards the action through BlackPassBannerActionsWithJson
 * and then sets isClosed, so observers of uiState see the close only after the action has been
 * handed off.
 */
package com.norvavex.bronline.game.gui.blackPassBanner.viewModel

import android.app.Application
import com.norvavex.bronline.game.common.BaseViewModel
import com.norvavex.bronline.game.core.enums.ImageTypePathInCDNEnum
import com.norvavex.bronline.game.core.extension.launchOnIO
import com.norvavex.bronline.game.core.utils.getBitmapMapFromZip
import com.norvavex.bronline.game.gui.blackPassBanner.BlackPassBannerUiState
import com.norvavex.bronline.game.gui.blackPassBanner.network.BlackPassBannerActionsWithJson
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BlackPassBannerViewModel @Inject constructor(
    private val actionsWithJson: BlackPassBannerActionsWithJson,
    private val application: Application
) : BaseViewModel<BlackPassBannerUiState>() {

    override val _uiState = MutableStateFlow(BlackPassBannerUiState())
    override val uiState: StateFlow<BlackPassBannerUiState>
        get() = _uiState.asStateFlow()

    /** Loads the banner's character images from the image archive; the banner shows once one is there. */
    fun loadImages() {
        launchOnIO {
            val images = getBitmapMapFromZip(application, CHARACTER_IMAGES, ImageTypePathInCDNEnum.IMAGE)
            // Entries whose bitmap came back null are dropped before the !! unwrap, so if only the
            // left image loads, the map holds one entry.
            _uiState.update { state -> state.copy(bitmapMap = images.filterValues { it != null }.mapValues { it.value!! }) }
        }
    }

    fun sendButtonClicked(action: Int) {
        launchOnIO {
            actionsWithJson.clickOnButton(action)

            // This runs after clickOnButton in the same coroutine, so the close follows the send.
            _uiState.update { state ->
                state.copy(isClosed = true)
            }
        }
    }

    private companion object {
        /**
         * These file names are the keys looked up in the archive and the keys of bitmapMap.
         */
        val CHARACTER_IMAGES = listOf("img_bp_left_ch.png", "img_bp_right_ch.png")
    }
}
