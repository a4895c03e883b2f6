/*
 * Holds a mutable shop name and shop number together as one data value.
 */
package com.norvavex.bronline.game.gui.centralmarket.data

data class ShopTitleObj(
    var shopName: String,
    var shopNumber: Int
)
