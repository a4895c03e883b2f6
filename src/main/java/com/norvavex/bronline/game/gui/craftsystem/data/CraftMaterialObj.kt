/*
 * Holds one craft material parsed from JSON by Gson, with each serialized field bound to its JSON
 * key; thingBitmap is marked transient, so Gson skips it.
 */
package com.norvavex.bronline.game.gui.craftsystem.data

import android.graphics.Bitmap
import com.google.gson.annotations.SerializedName

data class CraftMaterialObj(
    @SerializedName("materialName") val materialName: String,
    @SerializedName("materialId") val materialId: Int,
    @SerializedName("modelId") val modelId: Int,
    @SerializedName("value") val maxValue: Int,
    @SerializedName("description") val description: String,
    @SerializedName("weight") val weight: Float,
    @SerializedName("place") val place: List<String>,
    @SerializedName("skill_level") val skill_level: Int,

    @Transient var thingBitmap: Bitmap? = null,
    var currentValue: Int = 0
)
