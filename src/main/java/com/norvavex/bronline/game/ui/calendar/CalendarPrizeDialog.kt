/*
 * Shows a preview of one calendar reward inside a full-screen overlay tinted with total_black_50.
 * The reward's main state is turned into a numeric reward type, and the bonus state is consulted
 * only when the main state is NONE; the button click is passed through unchanged.
 */
package com.norvavex.bronline.game.ui.calendar

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource

import com.norvavex.bronline.R
import com.norvavex.bronline.game.gui.calendar.model.CalendarBonusRewardState
import com.norvavex.bronline.game.gui.calendar.model.CalendarMainRewardState
import com.norvavex.bronline.game.gui.calendar.model.CalendarRewardModel
import com.norvavex.bronline.game.ui.widget.dialog.PreviewRewardDialogUi
import com.norvavex.bronline.game.ui.widget.other.FakeDialog

@Composable
fun CalendarPrizeDialog(
    modifier: Modifier = Modifier,
    previewPrize: CalendarRewardModel,
    onButtonClick: () -> Unit
) {
    // 2 for an available reward, 3 for a received one, 1 otherwise
    val typeOfReward = when {
        // Main state wins: EPIC_RECEIVED gives 3 whatever the bonus state, while main NONE with
        // bonus RECEIVED also gives 3.
        previewPrize.mainRewardState != CalendarMainRewardState.NONE -> {
            // Any other non-NONE main state yields 1 here without falling back to the bonus state.
            when (previewPrize.mainRewardState) {
                CalendarMainRewardState.NORM_AVAILABLE, CalendarMainRewardState.EPIC_AVAILABLE_NORW_LEVEL -> 2
                CalendarMainRewardState.NORM_RECEIVED, CalendarMainRewardState.EPIC_RECEIVED -> 3
                else -> 1
            }
        }
        else -> {
            // Any bonus state other than the two listed yields 1.
            when (previewPrize.bonusRewardState) {
                CalendarBonusRewardState.AVAILABLE_NORM_LEVEL -> 2
                CalendarBonusRewardState.RECEIVED -> 3
                else -> 1
            }
        }
    }

    FakeDialog(
        modifier = modifier.fillMaxSize(),
        color = colorResource(R.color.total_black_50)
    ) {
        PreviewRewardDialogUi(
            rewardDescription = previewPrize.rewardDescription,
            typeOfReward = typeOfReward,
            rarity = previewPrize.rarityState.value,
            prizeImage = previewPrize.image,
            onButtonClick = onButtonClick
        )
    }
}
