/*
 * Builds the Christmas tree screen from the state of ChristmasTreeViewModel and turns every user
 * action into a call on that ViewModel. Data flows one way: the ViewModel exposes uiState, this
 * function reads one snapshot of it per composition and passes its fields to ChristmasTreeMain and
 * to the overlays. Each overlay is emitted after ChristmasTreeMain only while its flag in the
 * state is true. The open callback for an overlay asks the ViewModel to set that flag, and the
 * overlay's own close callback asks it to clear the flag.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvavex.bronline.R
import com.norvavex.bronline.game.common.resources.StringResourceCompose
import com.norvavex.bronline.game.core.extension.IfTrue
import com.norvavex.bronline.game.core.extension.htmlTextToAnnotatedString
import com.norvavex.bronline.game.gui.christmastree.ChristmasTreeViewModel
import com.norvavex.bronline.game.gui.christmastree.model.ChristmasTreeTopListItemUi

/**
 * Keeps no local state, so what is shown depends only on uiState and the string resources read
 * here.
 */
@Composable
fun ChristmasTreeGui(
   modifier: Modifier = Modifier
){

    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recompositions
    // and configuration changes reuse the same ViewModel and its state.
    val christmasTreeViewModel: ChristmasTreeViewModel = viewModel()
    // Reading .value here means any change to uiState recomposes the whole function. Collection
    // runs only while the lifecycle is at least STARTED, so updates sent in the background are
    // seen on return.
    val christmasTreeUiState = christmasTreeViewModel.uiState.collectAsStateWithLifecycle().value

    // Upgrade buttons pass 1 to 3. onChristmasTreePlayerClick sends open type 1 and
    // onChristmasTreeServerClick sends 2. The top-list buttons send 4 and 5, which the type checks
    // below match. Both gift callbacks call sendGiftOpen.
    ChristmasTreeMain(
        isChristmasTreePlayer = christmasTreeUiState.isChristmasTreePlayer,
        christmasTreeLevel = christmasTreeUiState.christmasTreeLevel,
        isInfoVisible = christmasTreeUiState.isInfoVisible,
        christmasTreeName = StringResourceCompose.getChristmasTreeName(
            isChristmasTreePlayer = christmasTreeUiState.isChristmasTreePlayer,
            serverName = christmasTreeUiState.serverName
        ),
        christmasTreeImageRes = christmasTreeUiState.christmasTreeResId,
        countEnergy = christmasTreeUiState.energy,
        updateCost = christmasTreeUiState.priceForUpgrade,
        energySpent = christmasTreeUiState.energySpent,
        energyScore = christmasTreeUiState.energyProgressScore,
        numberGifts = christmasTreeUiState.countGift,
        bagText = htmlTextToAnnotatedString(stringResource(christmasTreeUiState.bagText)),
        isBlockClick = christmasTreeUiState.isBlockingLoading,
        isUpgradeOneEnable = christmasTreeUiState.isUpgradeOneAvailable,
        isUpgradeTwoEnable = christmasTreeUiState.isUpgradeTwoAvailable,
        isUpgradeThreeEnable = christmasTreeUiState.isUpgradeThreeAvailable,
        topServersList = christmasTreeUiState.topServersList,
        onLevelChristmasTreeClick = {
            christmasTreeViewModel.isLevelChristmasTreeOpen(isOpen = true)
        },
        onWantBuyGiftClick = {
            christmasTreeViewModel.sendGiftOpen()
        },
        onCloseClick = {
            christmasTreeViewModel.sendCloseScreen()
        },
        onCloseHintClick = {
            christmasTreeViewModel.closeInfoScreen()
        },
        onInfoClick = {
            christmasTreeViewModel.openInfoScreen()
        },
        onEnergyInfoClick = {
            christmasTreeViewModel.isEnergyInfoOpen(isOpen = true)
        },
        onBuyUpgradeOneClick = {
            christmasTreeViewModel.onBuyUpgradeClick(positionUpgrade = 1)
        },
        onBuyUpgradeTwoClick = {
            christmasTreeViewModel.onBuyUpgradeClick(positionUpgrade = 2)
        },
        onBuyUpgradeThreeClick = {
            christmasTreeViewModel.onBuyUpgradeClick(positionUpgrade = 3)
        },
        onChristmasTreeServerClick = {
            christmasTreeViewModel.sendOpenTypeChristmasTree(2)
        },
        onChristmasTreePlayerClick = {
            christmasTreeViewModel.sendOpenTypeChristmasTree(1)
        },
        onGiftsQuestionClick = {
            christmasTreeViewModel.isGiftQuestionOpen(isOpen = true)
        },
        onBagClick = {
            christmasTreeViewModel.sendGiftOpen()
        },
        onTopListPlayerClick = {
            christmasTreeViewModel.sendTopListOpen(typeTopList = 4)
        },
        onTopListServerClick = {
            christmasTreeViewModel.sendTopListOpen(typeTopList = 5)
        },
        onTurnBlockingLoadingClick = {
            christmasTreeViewModel.turnBlockingLoading()
        }
    )

    // Opened by onLevelChristmasTreeClick and closed by its own onCloseClick. Both go through
    // isLevelChristmasTreeOpen, with true and false.
    IfTrue(condition = christmasTreeUiState.isLevelChristmasTreeOpen) {
        // When listAwardsDto is null, the overlay still opens with no prizes in place of failing.
        ChristmasTreeLevelPrizesUi(
            currentLevel = christmasTreeUiState.christmasTreeLevel,
            energyLeftForNextLevel = christmasTreeUiState.energyLeftForNextLevel,
            levelPrizes = christmasTreeUiState.listAwardsDto ?: emptyList(),
            onCloseClick = {
                christmasTreeViewModel.isLevelChristmasTreeOpen(isOpen = false)
            },
        )
    }

    // Opened by onEnergyInfoClick. Both this flag and the gift-question flag can be true at once,
    // and then both hints are emitted.
    IfTrue(condition = christmasTreeUiState.isEnergyInfoOpen) {
        // Both descriptions are HTML resources turned into AnnotatedString, so markup in the
        // strings shows as styling.
        ChristmasTreeHint(
            title = stringResource(R.string.christmas_tree_energy_info_title),
            firstDescription = htmlTextToAnnotatedString(stringResource(R.string.christmas_tree_energy_info_desc)),
            secondDescription = htmlTextToAnnotatedString(stringResource(R.string.christmas_tree_energy_info_subdesc)),
            imageRes = R.drawable.ic_christmas_tree_energy,
            onCloseClick = {
                christmasTreeViewModel.isEnergyInfoOpen(isOpen = false)
            }
        )
    }

    // Opened by onGiftsQuestionClick and closed by the same setter with false.
    IfTrue(condition = christmasTreeUiState.isGiftQuestionOpen) {
        // Unlike the energy hint, no secondDescription is passed here.
        ChristmasTreeHint(
            title = stringResource(R.string.christmas_tree_gift_question_title),
            firstDescription = htmlTextToAnnotatedString(stringResource(R.string.christmas_tree_gift_question_desc)),
            imageRes = R.drawable.ic_lot_gifts,
            onCloseClick = {
                christmasTreeViewModel.isGiftQuestionOpen(isOpen = false)
            }
        )
    }

    // Needs both type 4, which onTopListPlayerClick requests, and the open flag. The player's
    // reward is read from the topList entry of the player's (1-based) place. A null list or
    // an index out of range gives an empty string. Places up to 7 count as having an award.
    IfTrue(condition = christmasTreeUiState.type == 4 && christmasTreeUiState.isTopListOpen) {
        // Worked example: place 3 reads topList[2] and sets isPlayerInTopList to true. Place 8
        // sets it to false. Place 0 looks up index -1, which getOrNull turns into an empty reward.
        // If type is neither 4 nor 5, no top list is shown even while isTopListOpen is true.
        ChristmasTreeTopLists(
            isServerTree = false,
            playerItem = ChristmasTreeTopListItemUi(
                playerPlace = christmasTreeUiState.placePLayerInTopList,
                playerName = christmasTreeUiState.namePLayerInTopList,
                playerLevel = christmasTreeUiState.levelPLayerInTopList,
                playerRewardOrServer = christmasTreeUiState.topList?.getOrNull(christmasTreeUiState.placePLayerInTopList - 1)?.playerRewardOrServer.orEmpty()
            ),
            playersListItem = christmasTreeUiState.topList ?: emptyList(),
            titleText = htmlTextToAnnotatedString(stringResource(R.string.christmas_tree_top_list_top_in_level)),
            rewardOrServerText = stringResource(R.string.common_prize),
            isPlayerInTopList = christmasTreeUiState.placePLayerInTopList <= 7,
            onBackClick = {
                christmasTreeViewModel.closeTopListOpen()
            },
        )
    }

    // Shown for type 5, which onTopListServerClick requests. Here the player's row shows the
    // server name in place of a reward.
    IfTrue(condition = christmasTreeUiState.type == 5 && christmasTreeUiState.isTopListOpen) {
        // Shares the top-list place field and the limit of 7 with the player list. Its back button
        // calls the same closeTopListOpen, so either list closes through one flag.
        ChristmasTreeTopLists(
            isServerTree = true,
            playerItem = ChristmasTreeTopListItemUi(
                playerPlace = christmasTreeUiState.placePLayerInTopList,
                playerName = christmasTreeUiState.namePLayerInTopList,
                playerLevel = christmasTreeUiState.levelPLayerInTopList,
                playerRewardOrServer = christmasTreeUiState.serverName
            ),
            playersListItem = christmasTreeUiState.topList ?: emptyList(),
            titleText = htmlTextToAnnotatedString(stringResource(R.string.christmas_tree_top_list_top_in_level_in_game)),
            rewardOrServerText = stringResource(R.string.common_server),
            isPlayerInTopList = christmasTreeUiState.placePLayerInTopList <= 7,
            onBackClick = {
                christmasTreeViewModel.closeTopListOpen()
            },
        )
    }
}

/**
 * Renders the screen on a small phone spec in landscape orientation.
 */
@Preview(
    device = "spec:width=360dp,height=640dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape",
    name = "Phone 360 x 640 Android small"
)
@Composable
fun PreviewChristmasTreeGui(){
    // Calls the real composable with the default Modifier. The preview gets its ViewModel through
    // viewModel() like the running app does, and nothing here passes in fake state.
    ChristmasTreeGui()
}
