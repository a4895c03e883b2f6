package com.norvavex.bronline.game.gui.smiEditor.data

/** The news editor's catalogue: six lists, of which lowClass tells whether it was loaded. */
data class SmiList(
    val lowClass: ArrayList<Any>,
    val middleClass: ArrayList<Any>,
    val highClass: ArrayList<Any>,
    val moto: ArrayList<Any>,
    val business: ArrayList<Any>,
    val other: ArrayList<Any>,
)
