package com.norvavex.bronline.game.gui.inventory.data

import com.norvavex.bronline.game.core.extension.empty

/**
 * A game item: its catalogue entry (names, model and how it is rendered) and, once placed, its
 * level, number text, count, slot and whether it is the chosen one.
 */
data class InvItems(
    val id: Int = 0,
    val _name: String? = null,
    val _nameStore: String? = null,
    val desc: String? = null,
    val imageName: String? = null,
    val modelid: Int = 0,
    val weight: Int = 0,
    val addw: Int = 0,
    val fold: Int = 0,
    val shiftX: Float = 0f,
    val shiftY: Float = 0f,
    val shiftZ: Float = 0f,
    val x: Float = 0f,
    val y: Float = 0f,
    val z: Float = 0f,
    val zoom: Float = 1f,
    val lvl: Int = 1,
    /** The item's number text (a plate, a count for item 58). */
    val textIfException: String = String.empty(),
    /** The slot the item stands in. */
    val whoseItem: Int = 0,
    val itemsValue: Int = 1,
    var check: Boolean = false,
)
