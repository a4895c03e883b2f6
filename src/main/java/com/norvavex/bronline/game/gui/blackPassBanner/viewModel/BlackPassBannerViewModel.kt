package com.norvavex.bronline.game.gui.blackPassBanner.viewModel

import com.norvavex.bronline.game.common.BaseViewModel
import com.norvavex.bronline.game.core.extension.launchOnIO
import com.norvavex.bronline.game.gui.blackPassBanner.BlackPassBannerUiState
import com.norvavex.bronline.game.gui.blackPassBanner.network.BlackPassBannerActionsWithJson
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BlackPassBannerViewModel @Inject constructor(
    private val actionsWithJson: BlackPassBannerActionsWithJson
) : BaseViewModel<BlackPassBannerUiState>() {

    override val _uiState = MutableStateFlow(BlackPassBannerUiState())
    override val uiState: StateFlow<BlackPassBannerUiState>
        get() = _uiState.asStateFlow()


    fun sendButtonClicked(action: Int) {
        launchOnIO {
            actionsWithJson.clickOnButton(action)

            // The banner is marked closed for every action value, and only after the send returns;
            // if clickOnButton throws, isClosed stays false.
            _uiState.update { state ->
                state.copy(isClosed = true)
            }
        }
    }
}
