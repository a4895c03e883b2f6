/*
 * Immutable gift prize entry whose fields default to zero, false or String.empty(), so it can be
 * built with no arguments.
 */
package com.norvavex.bronline.game.gui.christmastree.model

import com.norvavex.bronline.game.core.extension.empty

data class GiftPrizeModel (
    val level: Int = 0,
    val ifReceived: Boolean = false,
    val energy: Int = 0,
    val progress: Float = 0f,
    val prizeName: String = String.empty()
)
