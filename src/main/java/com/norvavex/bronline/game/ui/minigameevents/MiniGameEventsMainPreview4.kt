/*
 * A no-argument callback whose body is empty, so calls do nothing.
 */
package com.norvavex.bronline.game.ui.minigameevents

val MiniGameEventsMainPreview4: () -> Unit = {}
