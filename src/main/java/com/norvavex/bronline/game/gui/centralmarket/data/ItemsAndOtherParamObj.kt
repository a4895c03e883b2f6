/*
 * Bundles a list of inventory items with a SparseIntArray that maps integer keys to integer
 * prices.
 */
package com.norvavex.bronline.game.gui.centralmarket.data

import android.util.SparseIntArray
import com.norvavex.bronline.game.gui.inventory.data.InvItems

data class ItemsAndOtherParamObj(
    var items: List<InvItems>,
    var prices: SparseIntArray
)
