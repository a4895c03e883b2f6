/*
 * Holds the Christmas tree screen's state as one value: which panels are open, tree level, energy
 * counters, upgrade prices and counts, server info, top lists and awards. The getters derive
 * display values from these fields on each read: the upgrade price to show, the progress score for
 * player or server mode, the energy still needed, the tree image for the level and the gift bag
 * prompt.
 */
package com.norvavex.bronline.game.gui.christmastree

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.norvavex.bronline.R
import com.norvavex.bronline.game.common.UiState
import com.norvavex.bronline.game.core.extension.empty
import com.norvavex.bronline.game.core.extension.isNotNegativeCommand
import com.norvavex.bronline.game.gui.christmastree.model.ChristmasTreeTopListItemUi
import com.norvavex.bronline.game.gui.christmastree.model.ChristmasTreeTopListOfServersItem
import com.norvavex.bronline.game.gui.christmastree.model.GiftPrizeModel

/**
 * The upgrade prices default to -1 so that priceForUpgrade can fall through to 0 until a price is
 * set.
 */
data class ChristmasTreeUiState(
    val type: Int = 1,
    val isBriefingOpen: Boolean = false,
    val isChristmasTreePlayer: Boolean = true,
    val isLevelChristmasTreeOpen: Boolean = false,
    val isBuyGiftOpen: Boolean = false,
    val isEnergyInfoOpen: Boolean = false,
    val isGiftQuestionOpen: Boolean = false,
    val isGiftOpen: Boolean = false,
    val isTopListOpen: Boolean = false,
    val isTopListServerOpen: Boolean = false,
    val isTopListPlayerOpen: Boolean = false,
    val isInfoVisible: Boolean = false,

    val christmasTreeLevel: Int = 0,
    val energy: Int = 0,
    val energySpent: Int = 0,
    val energyProgressScorePlayer: Int = 0,
    val energyProgressScoreServer: Int = 0,
    val countGift: Int = 0,

    val serverId: Int = 0,
    val serverName: String = String.empty(),

    val upgradePriceOne: Int = -1,
    val upgradePriceTwo: Int = -1,
    val upgradePriceThree: Int = -1,
    val isUpgradeOneAvailable: Boolean = true,
    val isUpgradeTwoAvailable: Boolean = true,
    val isUpgradeThreeAvailable: Boolean = true,
    val countUpgradeOne: Int = 0,
    val countUpgradeTwo: Int = 0,
    val countUpgradeThree: Int = 0,

    val topServersList: List<ChristmasTreeTopListOfServersItem>? = emptyList(),

    val place: Int = 0,
    val placeInTop: Int = 0,
    val placePLayerInTopList: Int = 0,
    val levelPLayerInTopList: Int = 0,
    val namePLayerInTopList: String = String.empty(),
    val numberServer: Int = 0,

    val topList: List<ChristmasTreeTopListItemUi>? = emptyList(),

    val listAwardsDto: List<GiftPrizeModel>? = emptyList(),

    val isNeedClose: Boolean = false,
    val isBlockingLoading: Boolean = true,
) : UiState {
    // Checks the prices in the order one, two, three and returns the first that passes
    // isNotNegativeCommand, or 0 if none does.
    val priceForUpgrade: Int
        get() = when {
            upgradePriceOne.isNotNegativeCommand() -> upgradePriceOne
            upgradePriceTwo.isNotNegativeCommand() -> upgradePriceTwo
            upgradePriceThree.isNotNegativeCommand() -> upgradePriceThree
            else -> 0
        }

    // Uses the server score when isChristmasTreePlayer is false and the player score otherwise.
    val energyProgressScore
        get() = if (isChristmasTreePlayer.not()) energyProgressScoreServer else energyProgressScorePlayer

    // Nothing clamps the result, so it goes negative when energySpent exceeds the score; score 100
    // with 30 spent gives 70.
    val energyLeftForNextLevel: Int get() = energyProgressScore - energySpent

    // Levels 0 to 5, 6 to 10 and 11 to 25 pick the first three images; anything else, including a
    // negative level, picks the fourth.
    @get:DrawableRes
    val christmasTreeResId: Int
        get() = when(christmasTreeLevel) {
            in (0..5) -> { R.drawable.img_christmas_tree_one }
            in (6..10) -> { R.drawable.img_christmas_tree_two }
            in (11..25) -> { R.drawable.img_christmas_tree_three }
            else -> { R.drawable.img_christmas_tree_four }
        }

    // With at least one gift the bag shows the open prompt, and with zero or a negative count it
    // shows the buy prompt.
    @get:StringRes
    val bagText: Int get() = if (countGift > 0) R.string.christmas_tree_click_to_open else R.string.christmas_tree_click_to_buy
}
