/*
 * An empty no-argument callback; invoking it has no effect.
 */
package com.norvavex.bronline.game.ui.minigameevents

val MiniGameEventsMainPreview3: () -> Unit = { }
