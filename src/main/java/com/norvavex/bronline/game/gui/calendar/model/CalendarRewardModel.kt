/*
 * Holds one calendar reward's display data and turns its main state, bonus state and rarity into
 * what the card shows. The state checks (received, timer, not received) feed the styling methods:
 * timer states give a red border and bottom text, received states lower the card's alpha, and the
 * main state decides the bottom text colour before the bonus state is used. Every property has a
 * default, so a model can be built from partial data. No method changes state; each result comes
 * only from the constructor values.
 */
package com.norvavex.bronline.game.gui.calendar.model

import android.graphics.Bitmap
import androidx.annotation.DimenRes
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.enums.CommonRarityEnum
import com.norvavex.bronline.game.core.extension.empty

/**
 * Text fields default to String.empty() and image and renderId to null, so the UI has to handle
 * blank or missing content; fromList alone defaults to 1.
 */
data class CalendarRewardModel(
    val rewardId: Int = 0,
    val rewardName: String = String.empty(),
    val rewardDescription: String = String.empty(),
    val bottomText: String = String.empty(),
    val image: Bitmap? = null,
    val typeId: Int = 0,
    val awardId: Int = 0,
    val renderId: String? = null,
    val isSuperReward: Boolean = false,
    val isNeedToShowLvl: Boolean = false,
    val lvl: Int = 0,
    val mainRewardState: CalendarMainRewardState = CalendarMainRewardState.NONE,
    val bonusRewardState: CalendarBonusRewardState = CalendarBonusRewardState.NONE,
    val rarityState: CommonRarityEnum = CommonRarityEnum.COMMON,
    val fromList: Int = 1,
    val imageModel: CalendarImageModel = CalendarImageModel()
) {

    /**
     * Check if reward is completed and should be displayed as received
     */
    fun isReceived(): Boolean {
        // A bonus state of RECEIVED counts as received even when the main state is not a received
        // one.
        return mainRewardState == CalendarMainRewardState.NORM_RECEIVED ||
               mainRewardState == CalendarMainRewardState.EPIC_RECEIVED ||
               bonusRewardState == CalendarBonusRewardState.RECEIVED
    }

    /**
     * Check if reward is in timer state and should display countdown
     */
    fun isTimer(): Boolean {
        // Only the main state is checked, so the bonus state never makes a reward a timer.
        return mainRewardState == CalendarMainRewardState.NORM_TIMER ||
               mainRewardState == CalendarMainRewardState.EPIC_TIMER_NORM_LEVEL ||
               mainRewardState == CalendarMainRewardState.EPIC_TIMER_LOW_LEVEL
    }

    /**
     * Check if the main reward is in a timer or not-yet-received state, or the bonus reward is not received
     */
    fun isNotReceivedOrTimer(): Boolean {
        // A match in either the main list or the bonus list returns true.
        return mainRewardState == CalendarMainRewardState.NORM_TIMER ||
                mainRewardState == CalendarMainRewardState.EPIC_TIMER_NORM_LEVEL ||
                mainRewardState == CalendarMainRewardState.EPIC_TIMER_LOW_LEVEL ||
                mainRewardState == CalendarMainRewardState.NORM_NOT_RECEIVED ||
                mainRewardState == CalendarMainRewardState.EPIC_NOT_RECEIVED_NORW_LEVEL ||
                mainRewardState == CalendarMainRewardState.EPIC_NOT_RECEIVED_LOW_LEVEL ||
                mainRewardState == CalendarMainRewardState.EPIC_AVAILABLE_LOW_LEVEL ||
                bonusRewardState == CalendarBonusRewardState.NOT_RECEIVED_LOW_LEVEL ||
                bonusRewardState == CalendarBonusRewardState.NOT_RECEIVED ||
                bonusRewardState == CalendarBonusRewardState.AVAILABLE_LOW_LEVEL
    }

    /**
     * Returns color resource ID for bottom text background based on reward state
     */
    fun getColorIdForBgBottomText(): Int {
        // The main state decides first; the bonus state is used only when the main state is none
        // of the listed ones, for example NONE.
        return when(mainRewardState) {
            CalendarMainRewardState.NORM_TIMER,
            CalendarMainRewardState.EPIC_TIMER_NORM_LEVEL,
            CalendarMainRewardState.EPIC_TIMER_LOW_LEVEL -> R.color.red

            CalendarMainRewardState.NORM_AVAILABLE,
            CalendarMainRewardState.EPIC_AVAILABLE_NORW_LEVEL,
            CalendarMainRewardState.EPIC_AVAILABLE_LOW_LEVEL -> R.color.yellow

            CalendarMainRewardState.NORM_RECEIVED,
            CalendarMainRewardState.EPIC_RECEIVED -> R.color.black

            else -> when(bonusRewardState) {
                // Any other bonus value, including NONE, gives total_black, which differs from the
                // black used for received.
                CalendarBonusRewardState.RECEIVED -> R.color.black
                CalendarBonusRewardState.AVAILABLE_NORM_LEVEL,
                CalendarBonusRewardState.AVAILABLE_LOW_LEVEL -> R.color.yellow
                else -> R.color.total_black
            }
        }
    }

    /**
     * A received card is drawn at ALPHA_FOR_RECEIVED_ITEM (0.7) and every other card is fully
     * opaque at 1.
     */
    fun getAlfaForCard(): Float {
        return if (isReceived()) ALPHA_FOR_RECEIVED_ITEM else 1f
    }

    /**
     * Returns color resource ID for prize item border based on rarity and state
     */
    fun getColorIdForPrizeItemBorder(): Int {
        // Timer states override rarity, so a LEGENDARY reward in NORM_TIMER gets a red border, not
        // yellow.
        return when(mainRewardState) {
            CalendarMainRewardState.NORM_TIMER,
            CalendarMainRewardState.EPIC_TIMER_NORM_LEVEL,
            CalendarMainRewardState.EPIC_TIMER_LOW_LEVEL -> R.color.red

            else -> when(rarityState) {
                CommonRarityEnum.COMMON -> R.color.gray
                CommonRarityEnum.UNCOMMON -> R.color.green
                CommonRarityEnum.RARE -> R.color.light_blue
                CommonRarityEnum.EPIC -> R.color.purple
                CommonRarityEnum.LEGENDARY -> R.color.yellow
                else -> R.color.white
            }
        }
    }

    /**
     * Returns a border width only for super rewards or timer states, and null otherwise.
     */
    @DimenRes
    fun getBorderDim(): Int? {
        return if (isSuperReward || isTimer()) {
            R.dimen._1wdp
        } else null
    }

    /**
     * Returns color resource ID for prize item background based on rarity
     */
    fun getColorIdForPrizeItem(): Int {
        return when (rarityState) {
            CommonRarityEnum.COMMON -> R.color.gray
            CommonRarityEnum.UNCOMMON -> R.color.green
            CommonRarityEnum.RARE -> R.color.light_blue
            CommonRarityEnum.EPIC -> R.color.purple
            CommonRarityEnum.LEGENDARY -> R.color.yellow
            else -> R.color.white
        }
    }

    /**
     * True only for a super reward whose main state is an epic not-received state; any other case
     * gives false.
     */
    fun isNeedShowingLottieAnim(): Boolean {
        return if (isSuperReward) {
            when(mainRewardState) {
                CalendarMainRewardState.EPIC_NOT_RECEIVED_NORW_LEVEL,
                CalendarMainRewardState.EPIC_NOT_RECEIVED_LOW_LEVEL -> true
                else -> false
            }
        } else false
    }
}
