package com.norvavex.bronline.game.gui.tuning.data

/** A vinyl: whether it is chosen and whether it is the one the car started with (reset on leaving). */
data class TuneVinylsObj(
    var selected: Boolean = false,
    var startVinyl: Boolean = false,
)
