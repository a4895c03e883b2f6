/*
 * Holds one craftable item as read by Gson, with its materials, alongside UI state kept on the
 * same object.
 */
package com.norvavex.bronline.game.gui.craftsystem.data

import android.graphics.Bitmap

import com.google.gson.annotations.SerializedName

@Deprecated("Старая реализация")
data class CraftItemObj(
    @SerializedName("itemName")
    val itemName: String,
    @SerializedName("itemId")
    val itemId: Int,
    @SerializedName("itemDescription")
    val itemDescription: String,
    @SerializedName("craftingChance")
    val craftingChance: Int,
    @SerializedName("itemWeight")
    val itemWeight: Float,
    @SerializedName("modelId")
    val modelId: Int,
    @SerializedName("itemValue")
    val itemValue: Int,
    @SerializedName("directoryId")
    val directoryId: Int,
    @SerializedName("materials")
    val materials: List<CraftMaterialObj>,
    @Transient var thingBitmap: Bitmap? = null, // картинка построения предмета. изначально это null
    var ifClicked: Boolean = false, // для проверки на то, нажата ли кнопка
)
