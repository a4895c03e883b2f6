/*
 * Base of the Compose screens that GUIManager opens by GUI id. The view is a ComposeView showing
 * Content, and once it is created, the view model's uiState is collected while the view is
 * started, with each state passed to handleUiState. The guiId given to the constructor is the tag
 * id that closeFragment removes.
 */
package com.norvavex.bronline.game.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.norvavex.bronline.game.GUIManager
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A Compose GUI screen that the engine opens through [GUIManager] by [guiId]: it shows [Content]
 * and hands every state of its [viewModel] to [handleUiState].
 */
abstract class BaseISAMPGUIFragmentCompose<S : UiState, VM : BaseViewModel<S>>(private val guiId: Int) : Fragment() {

    abstract val viewModel: VM

    /** The JSON of the packet that opened this screen. */
    val jsonObj: JSONObject?
        get() = arguments?.getString(GUIManager.KEY_JSON)?.let(::JSONObject)

    /** The screen's composable content. */
    @Composable
    open fun Content() {}

    abstract fun onPacketIncoming(json: JSONObject?)

    abstract fun handleUiState(uiState: S)

    abstract fun newBackPress()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // The composition is disposed when the fragment's view lifecycle is destroyed, not
            // when the ComposeView is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            // The qualified this calls the fragment's Content.
            setContent { this@BaseISAMPGUIFragmentCompose.Content() }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewsISAMPGUI(view)
    }

    open fun initViewsISAMPGUI(view: View) {
        // Collection runs while the view is at least STARTED, stops on STOP and starts again on
        // START; a StateFlow replays its current value, so handleUiState gets the latest state at
        // each restart.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { handleUiState(it) }
            }
        }
    }

    fun closeFragment() = GUIManager.getInstance().closeFragment(guiId)
}
