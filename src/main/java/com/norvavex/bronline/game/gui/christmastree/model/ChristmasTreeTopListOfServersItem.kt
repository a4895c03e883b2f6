/*
 * Mutable server-ranking row kept as text; isPlayersServer defaults to false.
 */
package com.norvavex.bronline.game.gui.christmastree.model

data class ChristmasTreeTopListOfServersItem(
    var place: String,
    var serverName: String,
    var level: String,
    var isPlayersServer: Boolean = false
)
