package com.norvavex.bronline.game.gui.familySystem.data

/** The family system catalogue: its five lists, of which upgrades tells whether it was loaded. */
data class FamilySystemList(
    val upgradeList: ArrayList<Any>,
    val questList: ArrayList<Any>,
    val rankList: ArrayList<Any>,
    val shopList: ArrayList<Any>,
    val flagList: ArrayList<Any>,
)
