package com.norvavex.bronline.game.gui.tuning.data

/** A tuning part: its price, where it is fitted and whether it is chosen (reset on leaving). */
data class TuneObj(
    var cost: Int = 0,
    var thisLocation: Int = 0,
    var checked: Boolean = false,
)
