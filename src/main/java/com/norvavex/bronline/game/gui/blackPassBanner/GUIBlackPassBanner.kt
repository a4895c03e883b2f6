/*
 * Compose-hosted GUI fragment for the Black Pass banner. Dependencies are injected on attach, the
 * view model starts loading the banner images when views are set up, and the fragment closes
 * itself once the ui state reports it as closed. It ignores packets and back presses, so only the
 * banner's buttons close it.
 */
package com.norvavex.bronline.game.gui.blackPassBanner

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.fragment.app.viewModels
import com.norvavex.bronline.game.common.BaseISAMPGUIFragmentCompose
import com.norvavex.bronline.game.gui.blackPassBanner.viewModel.BlackPassBannerViewModel
import com.norvavex.bronline.game.ui.blackPass.BlackPassBannerGui
import com.norvavex.bronline.launcher.getApplicationComponent
import com.norvavex.bronline.launcher.viewmodel.MainViewModelFactory
import javax.inject.Inject
import org.json.JSONObject

/** The Black Pass banner (GUI 35): [BlackPassBannerGui], closed once one of its buttons was sent. */
class GUIBlackPassBanner : BaseISAMPGUIFragmentCompose<BlackPassBannerUiState, BlackPassBannerViewModel>(35) {

    @Inject
    lateinit var mainFactory: MainViewModelFactory<BlackPassBannerViewModel>

    override val viewModel by viewModels<BlackPassBannerViewModel> { mainFactory }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so mainFactory is ready before anything reads the
        // viewModel delegate.
        context.getApplicationComponent().inject(this)
        super.onAttach(context)
    }

    override fun initViewsISAMPGUI(view: View) {
        super.initViewsISAMPGUI(view)
        // Made here, before the content composes, so that BlackPassBannerGui's viewModel() finds it.
        viewModel.loadImages()
    }

    @Composable
    override fun Content() = BlackPassBannerGui()

    override fun onPacketIncoming(json: JSONObject?) {}

    override fun handleUiState(uiState: BlackPassBannerUiState) {
        // Every emitted state is checked, so the fragment closes on the first one with isClosed
        // set.
        if (uiState.isClosed) closeFragment()
    }

    override fun newBackPress() {}
}
