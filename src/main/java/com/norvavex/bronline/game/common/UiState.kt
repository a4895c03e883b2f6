package com.norvavex.bronline.game.common

/** The state that a game screen's view model holds and its screen shows. */
interface UiState
