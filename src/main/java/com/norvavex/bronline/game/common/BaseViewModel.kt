/*
 * Base view model of the Compose screens: a subclass keeps a MutableStateFlow in _uiState and
 * exposes it as uiState, which BaseISAMPGUIFragmentCompose collects. stringResource and
 * errorNotification stay null unless a subclass overrides them.
 */
package com.norvavex.bronline.game.common

import androidx.lifecycle.ViewModel
import com.norvavex.bronline.game.core.resources.StringResource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The view model of a game screen: one [UiState] flow, and the shared helpers it may be given. */
abstract class BaseViewModel<S : UiState> : ViewModel() {
    protected abstract val _uiState: MutableStateFlow<S>
    abstract val uiState: StateFlow<S>
    open val stringResource: StringResource? = null
    open val errorNotification: ErrorNotification? = null
}
