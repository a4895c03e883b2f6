/*
 * Hosts the Compose video player on screen 61 and passes the JSON it was given to the view model.
 * The fragment closes itself when the state sets isNeedClose. When its view is torn down, it
 * reports the current time unless isDestroyPushTimeEnable is false.
 */
package com.norvavex.bronline.game.gui.videoPlayer

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.fragment.app.viewModels
import com.norvavex.bronline.game.common.BaseISAMPGUIFragmentCompose
import com.norvavex.bronline.game.ui.videoPlayer.VideoPlayerGUI
import com.norvavex.bronline.launcher.getApplicationComponent
import com.norvavex.bronline.launcher.viewmodel.MainViewModelFactory
import javax.inject.Inject
import org.json.JSONObject

class VideoPlayerFragment : BaseISAMPGUIFragmentCompose<VideoPlayerUiState, VideoPlayerViewModel>(61) {

    @Inject
    lateinit var mainFactory: MainViewModelFactory<VideoPlayerViewModel>

    override val viewModel by viewModels<VideoPlayerViewModel> {
        mainFactory
    }

    override fun onAttach(context: Context) {
        // Injection must come first because the viewModels delegate reads mainFactory when
        // viewModel is first accessed.
        context.getApplicationComponent().inject(this)
        super.onAttach(context)
    }

    override fun initViewsISAMPGUI(view: View) {
        super.initViewsISAMPGUI(view)

        // When jsonObj is null, viewModel.init is not called.
        jsonObj?.let { viewModel.init(it) }
    }

    @Composable
    override fun Content() = VideoPlayerGUI()

    override fun onPacketIncoming(json: JSONObject?) {

    }

    override fun handleUiState(uiState: VideoPlayerUiState) {
        if (uiState.isNeedClose) closeFragment()
    }

    override fun newBackPress() {

    }

    override fun onDestroyView() {
        // Reports the time held in the latest state before super.onDestroyView runs.
        if (viewModel.uiState.value.isDestroyPushTimeEnable){
            viewModel.sendCloseScreen(viewModel.uiState.value.time)
        }
        super.onDestroyView()
    }
}
