/*
 * Gson target for one server entry, mapping the keys id and slv to serverId and serverLevel.
 */
package com.norvavex.bronline.game.gui.christmastree.model

import com.norvavex.bronline.game.core.extension.empty
import com.google.gson.annotations.SerializedName

data class ChristmasTreeTopServersItemModel(
    @SerializedName("id")
    val serverId: Int = -1,
    @SerializedName("slv")
    val serverLevel: String = String.empty(),
)
