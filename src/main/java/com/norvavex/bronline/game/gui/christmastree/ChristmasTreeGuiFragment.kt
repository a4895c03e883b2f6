/*
 * Feeds the view model the opening JSON once in initViewsISAMPGUI and every later packet through
 * onPacketIncoming, while the Compose content draws the screen. The fragment closes itself only
 * when a UI state with isNeedClose reaches handleUiState. A back press instead asks the view model
 * to tell the engine.
 */
package com.norvavex.bronline.game.gui.christmastree

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.fragment.app.viewModels
import com.norvavex.bronline.game.common.BaseISAMPGUIFragmentCompose
import com.norvavex.bronline.game.ui.christmastree.ChristmasTreeGui
import com.norvavex.bronline.launcher.getApplicationComponent
import com.norvavex.bronline.launcher.viewmodel.MainViewModelFactory
import javax.inject.Inject
import org.json.JSONObject

/** The New Year tree screen: each packet of its GUI id goes to the view model, which it shows. */
class ChristmasTreeGuiFragment :
    BaseISAMPGUIFragmentCompose<ChristmasTreeUiState, ChristmasTreeViewModel>(ChristmasTreeActionWithJSON.GUI_ID) {

    @Inject
    lateinit var factory: MainViewModelFactory<ChristmasTreeViewModel>

    override val viewModel by viewModels<ChristmasTreeViewModel> { factory }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so factory is set before the lazy viewModel, which
        // needs it, is first read.
        context.getApplicationComponent().inject(this)
        super.onAttach(context)
    }

    override fun initViewsISAMPGUI(view: View) {
        // The view model is made here, before the content composes and looks it up by its type.
        jsonObj?.let(viewModel::initJson)
        super.initViewsISAMPGUI(view)
    }

    @Composable
    override fun Content() = ChristmasTreeGui()

    override fun onPacketIncoming(json: JSONObject?) {
        // A null packet is dropped.
        json?.let(viewModel::updateJson)
    }

    override fun handleUiState(uiState: ChristmasTreeUiState) {
        if (uiState.isNeedClose) closeFragment()
    }

    override fun newBackPress() = viewModel.sendCloseScreen()
}
