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
 * Screen entry point: renders the main tree view from the view model state, then each overlay
 * whose flag in that state is set. Every callback only forwards to the view model, which owns all
 * state changes.
 */
@Composable
fun ChristmasTreeGui(
   modifier: Modifier = Modifier
){

    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so state survives
    // recomposition and configuration changes rather than being rebuilt here.
    val christmasTreeViewModel: ChristmasTreeViewModel = viewModel()
    // Reading .value makes this composable recompose on every state emission. Collection pauses
    // while the lifecycle is below STARTED.
    val christmasTreeUiState = christmasTreeViewModel.uiState.collectAsStateWithLifecycle().value

    // Upgrade buttons pass 1 to 3. onGoToGame sends open type 1 and onGoInBattle sends 2. The
    // top-list buttons send 4 and 5, which the typeScreen checks below match. Both gift callbacks
    // call sendGiftOpen.
    ChristmasTreeMain(
        isChristmasTreePlayer = christmasTreeUiState.isChristmasTreePlayer,
        christmasTreeLevel = christmasTreeUiState.christmasTreeLevel,
        isInfoVisible = christmasTreeUiState.isInfoVisible,
        christmasTreeName = StringResourceCompose.getChristmasTreeName(
            isChristmasTreePlayer = christmasTreeUiState.isChristmasTreePlayer,
            serverName = christmasTreeUiState.serverName
        ),
        christmasTreeResId = christmasTreeUiState.christmasTreeResId,
        energy = christmasTreeUiState.energy,
        priceForUpgrade = christmasTreeUiState.priceForUpgrade,
        energySpent = christmasTreeUiState.energySpent,
        energyProgressScore = christmasTreeUiState.energyProgressScore,
        countGift = christmasTreeUiState.countGift,
        bagText = htmlTextToAnnotatedString(stringResource(christmasTreeUiState.bagText)),
        isBlockingLoading = christmasTreeUiState.isBlockingLoading,
        isUpgradeOneEnable = christmasTreeUiState.isUpgradeOneEnable,
        isUpgradeTwoEnable = christmasTreeUiState.isUpgradeTwoEnable,
        isUpgradeThreeEnable = christmasTreeUiState.isUpgradeThreeEnable,
        topServersList = christmasTreeUiState.topServersList,
        onOpenLevelChristmasTree = {
            christmasTreeViewModel.isLevelChristmasTreeOpen(openValue = true)
        },
        onOpenDataForGifts = {
            christmasTreeViewModel.sendGiftOpen()
        },
        onCloseChristmasTree = {
            christmasTreeViewModel.sendCloseScreen()
        },
        onCloseInfoChristmasTree = {
            christmasTreeViewModel.closeInfoScreen()
        },
        onOpenInfoChristmasTree = {
            christmasTreeViewModel.openInfoScreen()
        },
        onOpenEnergyInfo = {
            christmasTreeViewModel.isEnergyInfoOpen(openValue = true)
        },
        onBuyUpgradeOneClick = {
            christmasTreeViewModel.onBuyUpgradeClick(upgradeNumber = 1)
        },
        onBuyUpgradeTwoClick = {
            christmasTreeViewModel.onBuyUpgradeClick(upgradeNumber = 2)
        },
        onBuyUpgradeThreeClick = {
            christmasTreeViewModel.onBuyUpgradeClick(upgradeNumber = 3)
        },
        onGoInBattle = {
            christmasTreeViewModel.sendOpenTypeChristmasTree(2)
        },
        onGoToGame = {
            christmasTreeViewModel.sendOpenTypeChristmasTree(1)
        },
        onOpenGiftQuestionInfo = {
            christmasTreeViewModel.isGiftQuestionOpen(openValue = true)
        },
        onOpenGift = {
            christmasTreeViewModel.sendGiftOpen()
        },
        onClickTopInLevel = {
            christmasTreeViewModel.sendTopListOpen(topListType = 4)
        },
        onClickTopInGame = {
            christmasTreeViewModel.sendTopListOpen(topListType = 5)
        },
        turnBlockingLoading = {
            christmasTreeViewModel.turnBlockingLoading()
        }
    )

    // A null awards list is shown as an empty prize list rather than hiding the overlay.
    IfTrue(condition = christmasTreeUiState.isLevelChristmasTreeOpen) {
        ChristmasTreeLevelPrizesUi(
            christmasTreeLevel = christmasTreeUiState.christmasTreeLevel,
            nextLevel = christmasTreeUiState.energyLeftForNextLevel,
            levelPrizes = christmasTreeUiState.awardsLevelList ?: emptyList(),
            onCloseClick = {
                christmasTreeViewModel.isLevelChristmasTreeOpen(openValue = false)
            },
        )
    }

    // Closing clears only the energy-info flag, so other overlays stay as they are.
    IfTrue(condition = christmasTreeUiState.isEnergyInfoOpen) {
        ChristmasTreeHint(
            title = stringResource(R.string.christmas_tree_energy_info_title),
            firstDescription = htmlTextToAnnotatedString(stringResource(R.string.christmas_tree_energy_info_desc)),
            secondDescription = htmlTextToAnnotatedString(stringResource(R.string.christmas_tree_energy_info_subdesc)),
            imageRes = R.drawable.ic_christmas_tree_energy,
            onCloseClick = {
                christmasTreeViewModel.isEnergyInfoOpen(openValue = false)
            }
        )
    }

    // Unlike the energy hint, this one passes no second description.
    IfTrue(condition = christmasTreeUiState.isGiftQuestionOpen) {
        ChristmasTreeHint(
            title = stringResource(R.string.christmas_tree_gift_question_title),
            firstDescription = htmlTextToAnnotatedString(stringResource(R.string.christmas_tree_gift_question_desc)),
            imageRes = R.drawable.ic_lot_gifts,
            onCloseClick = {
                christmasTreeViewModel.isGiftQuestionOpen(openValue = false)
            }
        )
    }

    // Needs both typeScreen 4, which onClickTopInLevel requests, and the open flag. The player's
    // wager is read from the topList entry whose index equals the player's place. A null list or
    // an index out of range gives an empty string. Places up to 7 count as having an award.
    IfTrue(condition = christmasTreeUiState.typeScreen == 4 && christmasTreeUiState.isTopListOpen) {
        ChristmasTreeTopLists(
            isDataInGame = false,
            playerTopPosition = ChristmasTreeTopListItemUi(
                place = christmasTreeUiState.placePLayerInTopList,
                playerName = christmasTreeUiState.namePLayerInTopList,
                level = christmasTreeUiState.levelPLayerInTopList,
                wager = christmasTreeUiState.topList?.getOrNull(christmasTreeUiState.placePLayerInTopList)?.playerRewardOrServer.orEmpty()
            ),
            ChristmasTreeTopList = christmasTreeUiState.topList ?: emptyList(),
            description = htmlTextToAnnotatedString(stringResource(R.string.christmas_tree_top_list_top_in_level)),
            currentTopListType = stringResource(R.string.common_prize),
            isHaveAward = christmasTreeUiState.placePLayerInTopList <= 7,
            onCloseClick = {
                christmasTreeViewModel.closeTopListOpen()
            },
        )
    }

    // Shown for typeScreen 5, which onClickTopInGame requests. Here the player's row shows the
    // server name in place of a reward.
    IfTrue(condition = christmasTreeUiState.typeScreen == 5 && christmasTreeUiState.isTopListOpen) {
        ChristmasTreeTopLists(
            isDataInGame = true,
            playerTopPosition = ChristmasTreeTopListItemUi(
                place = christmasTreeUiState.placePLayerInTopList,
                playerName = christmasTreeUiState.namePLayerInTopList,
                level = christmasTreeUiState.levelPLayerInTopList,
                wager = christmasTreeUiState.serverName
            ),
            ChristmasTreeTopList = christmasTreeUiState.topList ?: emptyList(),
            description = htmlTextToAnnotatedString(stringResource(R.string.christmas_tree_top_list_top_in_level_in_game)),
            currentTopListType = stringResource(R.string.common_server),
            isHaveAward = christmasTreeUiState.placePLayerInTopList <= 7,
            onCloseClick = {
                christmasTreeViewModel.closeTopListOpen()
            },
        )
    }
}

@Preview(
    device = "spec:width=360dp,height=640dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape",
    name = "Phone 360 x 640 Android small"
)
@Composable
fun PreviewChristmasTreeGui(){
    ChristmasTreeGui()
}
