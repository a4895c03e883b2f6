/*
 * Holds one top-list entry as parsed by Gson; every field is nullable, so a missing key leaves
 * null.
 */
package com.norvavex.bronline.game.gui.christmastree.model

import com.google.gson.annotations.SerializedName

data class ChristmasTreeTopListItemModel(
    @SerializedName("tn")
    val playerName: String?,
    @SerializedName("tl")
    val playerLevel: Int?,
    @SerializedName("ts")
    val serverId: Int?,
)
