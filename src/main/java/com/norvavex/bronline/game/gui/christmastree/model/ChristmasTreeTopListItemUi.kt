/*
 * Display-ready top-list row whose fields default to zero or String.empty(), so it can be built
 * with no arguments.
 */
package com.norvavex.bronline.game.gui.christmastree.model

import com.norvavex.bronline.game.core.extension.empty

data class ChristmasTreeTopListItemUi(
    val playerPlace: Int = 0,
    val playerName: String = String.empty(),
    val playerLevel: Int = 0,
    val playerRewardOrServer: String = String.empty(),
    val playerServer: String = String.empty(),
)
