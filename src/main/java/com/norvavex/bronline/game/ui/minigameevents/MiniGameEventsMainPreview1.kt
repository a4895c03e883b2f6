/*
 * A no-op callback that accepts a chosen game item and an index.
 */
package com.norvavex.bronline.game.ui.minigameevents

import com.norvavex.bronline.game.gui.minigameevents.data.MiniGameEventsChooseGameItem

val MiniGameEventsMainPreview1: (MiniGameEventsChooseGameItem, Int) -> Unit = { _, _ -> }
