/*
 * Holds one craft directory as read by Gson: its name, numeric id and the craft items listed under
 * it.
 */
package com.norvavex.bronline.game.gui.craftsystem.data

import com.google.gson.annotations.SerializedName

@Deprecated("Старая реализация")
data class CraftDirectoryObj(
    @SerializedName("directoryName")
    val directoryName: String,
    @SerializedName("directoryId")
    val directoryId: Int,
    @SerializedName("items")
    val items: List<CraftItemObj>
)
