/*
 * Holds the standard and premium reward lists of level info, together with the cost of raising a
 * level.
 */
package com.norvavex.bronline.game.gui.blackpass.data

import com.norvavex.bronline.game.model.remote.response.blackpass.LevelsInfo

data class StandartAndPremiumPresents(
    val standartPresents: MutableList<LevelsInfo>,
    val premiumPresents: MutableList<LevelsInfo>,
    val levelUpCost: Int
)
