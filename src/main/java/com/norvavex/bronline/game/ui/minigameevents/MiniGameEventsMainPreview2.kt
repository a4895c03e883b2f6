/*
 * A no-argument callback that does nothing when invoked.
 */
package com.norvavex.bronline.game.ui.minigameevents

val MiniGameEventsMainPreview2: () -> Unit = {}
