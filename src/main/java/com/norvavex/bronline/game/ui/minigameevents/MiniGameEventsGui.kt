/*
 * Renders the mini-game events screen from one view-model state flow. It picks one main layout
 * (waiting screen, role chooser, empty lobby, or game chooser) and can stack up to three dialogs
 * on top of it. Title and description text styles are chosen from the event id before the layout
 * is built. Every tap is forwarded to the view model, which updates uiState, and the next
 * recomposition picks the branch and dialogs to show.
 */
package com.norvavex.bronline.game.ui.minigameevents

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.extension.IfTrue
import com.norvavex.bronline.game.gui.minigameevents.viewmodel.MiniGameEventsViewModel
import com.norvavex.bronline.game.theme.TypographyStyle

/**
 * Takes no parameters and gets its view model through viewModel(), so the same instance is reused
 * across recompositions for the nearest ViewModelStoreOwner.
 */
@Deprecated("Старый экран")
@Composable
fun MiniGameEventsGui(

) {
    val minigameEventsViewModel: MiniGameEventsViewModel = viewModel()
    // Collection pauses while the lifecycle is below STARTED. Each read of the delegated uiState
    // returns the latest value and triggers recomposition on change.
    val uiState by minigameEventsViewModel.uiState.collectAsStateWithLifecycle()

    // Event id 0 gets a display font that may shrink down to _28wsp. Ids 2, 3 and 4 share one bold
    // 15 style. Any other id, including 1, falls to the else branch, so eventId 1 yields downcome
    // at _28wsp.
    val roleStyle: TextStyle = when (uiState.eventId) {
        0 -> TypographyStyle.jollyLodgerCyrillicCustomSp(
            R.dimen._32wsp,
            textAlign = TextAlign.Center,
            minimumSizeRes = R.dimen._28wsp
        )
        2 -> TypographyStyle.montserratBoldCustomSp(
            R.dimen._15wsp,
            textAlign = TextAlign.Center
        )
        3 -> TypographyStyle.montserratBoldCustomSp(
            R.dimen._15wsp,
            textAlign = TextAlign.Center
        )
        4 -> TypographyStyle.montserratBoldCustomSp(
            R.dimen._15wsp,
            textAlign = TextAlign.Center
        )
        else -> TypographyStyle.downcomeCustomSp(
            R.dimen._28wsp,
            textAlign = TextAlign.Center
        )
    }

    // Ids 0, 2 and 4 use regular _12wsp and id 3 drops to _10wsp. For example, eventId 3 gives a
    // 10-size description beside a 15-size bold title. Unlisted ids get muller bold at _11wsp.
    val descriptionStyle: TextStyle = when (uiState.eventId) {
        0 -> TypographyStyle.montserratRegularCustomSp(
            R.dimen._12wsp
        )
        2 -> TypographyStyle.montserratRegularCustomSp(
            R.dimen._12wsp
        )
        3 -> TypographyStyle.montserratRegularCustomSp(
            R.dimen._10wsp
        )
        4 -> TypographyStyle.montserratRegularCustomSp(
            R.dimen._12wsp
        )
        else -> TypographyStyle.mullerBoldCustomSp(
            R.dimen._11wsp
        )
    }

    when {
        // Branches are tested top to bottom, so the waiting screen wins even if the role-chooser
        // or lobby flags are also set.
        uiState.isWaitingScreenOpened -> {
            // The exit here goes through onExitWithConfirmClick instead of calling confirmExit
            // directly as the role chooser's close does.
            MiniGameEventsWait(
                uiState.waitingPlayersString,
                uiState.imagesPng[uiState.backgroundFileName],
                uiState.imagesPng[uiState.backgroundAdditionalFileName],
                isHalloweenEvent = uiState.isHalloweenEvent,
                infoAlphaChange = uiState.infoAlphaWaitScreen,
                onInfoClick = {
                    minigameEventsViewModel.onInfoClick()
                },
                onExitClick = {
                    minigameEventsViewModel.onExitWithConfirmClick()
                }
            )
        }
        // When no game is selected, the roles fall back to an empty list, so the chooser shows no
        // cards instead of failing.
        uiState.isChooseRoleScreenOpened -> {
            // This reuses the game-card layout for roles. Selection, start and info go to the
            // role-specific view-model methods, and close calls confirmExit directly without
            // opening the confirmation dialog.
            MiniGameEventsMain(
                roles = uiState.selectedGame?.roles ?: listOf(),
                backgroundPng = uiState.imagesPng[uiState.backgroundFileName],
                backgroundAdditionalPng = uiState.imagesPng[uiState.backgroundAdditionalFileName],
                bgPlayBtn = uiState.bgPlayBtn,
                playBtnTextColor = uiState.playBtnTextColor,
                isRoleSelected = uiState.isRoleSelected,
                isInfoBtnVisible = uiState.isInfoBtnVisible,
                titleText = uiState.titleText,
                btnPlayText = uiState.btnPlayText,
                cardScale = uiState.gameCardScale,
                descriptionStyle = descriptionStyle,
                roleStyle = roleStyle,
                gameCardBottomMargin = uiState.gameCardBottomMargin,
                gameCardTopMargin = uiState.gameCardTopMargin,
                gameCardTitleTopMargin = uiState.gameCardTitleTopMargin,
                gameCardWidth = uiState.gameCardWidth,
                isHalloweenEvent = uiState.isHalloweenEvent,
                onItemClick = { role, position ->
                    minigameEventsViewModel.selectRole(role, position)
                },
                onPlayClick = {
                    minigameEventsViewModel.onStartRoleClick()
                },
                onInfoClick = {
                    minigameEventsViewModel.onInfoRoleClick()
                },
                onCloseClick = {
                    minigameEventsViewModel.confirmExit()
                }
            )
        }
        // The lobby branch emits nothing. While this flag is set, only the dialogs below can
        // appear, and the game chooser in the else branch is suppressed.
        uiState.isLobbyOpened -> {

        }
        else -> {
            // This is the default game list. Its highlight state comes from isGameSelected rather
            // than isRoleSelected, and close is routed through onButtonExitClick.
            MiniGameEventsMain(
                roles = uiState.games,
                backgroundPng = uiState.imagesPng[uiState.backgroundFileName],
                backgroundAdditionalPng = uiState.imagesPng[uiState.backgroundAdditionalFileName],
                bgPlayBtn = uiState.bgPlayBtn,
                playBtnTextColor = uiState.playBtnTextColor,
                isRoleSelected = uiState.isGameSelected,
                isInfoBtnVisible = uiState.isInfoBtnVisible,
                titleText = uiState.titleText,
                btnPlayText = uiState.btnPlayText,
                cardScale = uiState.gameCardScale,
                descriptionStyle = descriptionStyle,
                roleStyle = roleStyle,
                gameCardBottomMargin = uiState.gameCardBottomMargin,
                gameCardTopMargin = uiState.gameCardTopMargin,
                gameCardTitleTopMargin = uiState.gameCardTitleTopMargin,
                gameCardWidth = uiState.gameCardWidth,
                isHalloweenEvent = uiState.isHalloweenEvent,
                onItemClick = { game, position ->
                    minigameEventsViewModel.selectGame(game, position)
                },
                onPlayClick = {
                    minigameEventsViewModel.onStartGameClick()
                },
                onInfoClick = {
                    minigameEventsViewModel.onInfoClick()
                },
                onCloseClick = {
                    minigameEventsViewModel.onButtonExitClick()
                }
            )
        }
    }

    // apply lets the state fields be read without qualification. The three flags are checked
    // independently, so several dialogs can be composed at once, each later one drawn above the
    // earlier.
    uiState.apply {
        IfTrue(value = isInfoOpened) {
            // Both buttons only close the info dialog. With no selected game, the title is empty
            // and the description shows the common_no string.
            MiniGameEventsDialogBlock(
                onCloseClick = {
                    minigameEventsViewModel.onInfoClose()
                },
                onNextClick = {
                    minigameEventsViewModel.onInfoClose()
                },
                modifier = Modifier
                    .width(dimensionResource(R.dimen._360wdp)),
                title = selectedGame?.infoTitle ?: "",
                description = stringResource(
                    id = selectedGame?.description ?: R.string.common_no
                ),
                buttonText = stringResource(id = R.string.common_ok),
                bgInfoColor = bgInfoColor,
                sphereColor = sphereColor,
                borderWidthRes = R.dimen._05wdp,
                horizontalPaddingRes = R.dimen._15wdp,
                verticalPaddingRes = R.dimen._15wdp
            )
        }
        IfTrue(value = isInfoRoleOpened) {
            // This mirrors the game info dialog but reads selectedRole, and both buttons clear the
            // role-info flag through onInfoRoleClose.
            MiniGameEventsDialogBlock(
                onCloseClick = {
                    minigameEventsViewModel.onInfoRoleClose()
                },
                onNextClick = {
                    minigameEventsViewModel.onInfoRoleClose()
                },
                modifier = Modifier
                    .width(dimensionResource(R.dimen._360wdp)),
                title = selectedRole?.infoTitle ?: "",
                description = stringResource(
                    id = selectedRole?.description ?: R.string.common_no
                ),
                buttonText = stringResource(id = R.string.common_ok),
                bgInfoColor = bgInfoColor,
                sphereColor = sphereColor,
                borderWidthRes = R.dimen._05wdp,
                horizontalPaddingRes = R.dimen._15wdp,
                verticalPaddingRes = R.dimen._15wdp
            )
        }
        IfTrue(value = isCloseConfirmOpened) {
            // Close calls dismissExit and the main button calls confirmExit. It omits the border
            // and padding arguments the info dialogs pass, so MiniGameEventsDialogBlock's own
            // defaults apply.
            MiniGameEventsDialogBlock(
                onCloseClick = {
                    minigameEventsViewModel.dismissExit()
                },
                onNextClick = {
                    minigameEventsViewModel.confirmExit()
                },
                modifier = Modifier
                    .width(dimensionResource(R.dimen._360wdp)),
                title = stringResource(id = R.string.common_exit),
                description = stringResource(
                    id = R.string.halloween_do_you_want_to_exit
                ),
                buttonText = stringResource(id = R.string.common_leave),
                bgInfoColor = bgInfoColor,
                sphereColor = sphereColor
            )
        }
    }
}
