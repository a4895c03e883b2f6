/*
 * Holds one accessory entry as built by AccessoriesInventory.parse.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

data class AccessoryInventoryItem(
    val id: Int,
    val name: String,
    val modelId: Int,
    val model: String,
    val desc: String,
    val accessoryPrice: Long
)
