/*
 * Holds a mutable pair of integers, a current value and its maximum, as one data value.
 */
package com.norvavex.bronline.game.gui.centralmarket.data

data class CurrentAndMaxValueObj(
    var currentValue: Int,
    var maxValue: Int
)
