/*
 * Draws an admin-tools overlay for one player, in two groups placed in a full-size box. The first
 * group sits at the bottom centre and holds a player row (id, name, update and exit) above a row
 * of eight command buttons. The second group sits in the top-right corner and holds the player
 * info block above a create-form button. The composable keeps no state of its own: the caller
 * supplies all data and every click handler, and each click is passed straight to the matching
 * lambda. A preview fills it with sample values and empty handlers.
 */
package com.norvavex.bronline.game.ui.admintools.adminpanel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.norvavex.bronline.R
import com.norvavex.bronline.game.gui.admintools.InfoPlayerItem
import com.norvavex.bronline.game.gui.admintools.model.ATButtonItem
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.button.MainButtonGradient

/**
 * Only arranges child composables and passes them the caller's lambdas unchanged, so the caller
 * decides what each action does. The command row gets a list of eight ATButtonItem entries.
 * Previous comes first and next comes last, and both set only an icon. Ban sets only text. Kick,
 * mute, jail, warn and slap each set both text and an icon. Changing the order of the list entries
 * changes the order handed to ATRowButtonBlock.
 */
@Composable
fun ATPanel(
    modifier: Modifier = Modifier,
    playerId: Int,
    playerName: String,
    playerInfoList: List<InfoPlayerItem>,

    onStatisticClick: () -> Unit,
    onCreateFormClick: () -> Unit,
    onUpdateClick: () -> Unit,
    onExitClick: () -> Unit,
    onPreviousClick: () -> Unit,
    onKickClick: () -> Unit,
    onMuteClick: () -> Unit,
    onJailClick: () -> Unit,
    onWarnClick: () -> Unit,
    onSlapClick: () -> Unit,
    onBanClick: () -> Unit,
    onNextClick: () -> Unit,
) {
    // Only the create-form button uses this brush. It blends from gray_10_97 at the top to
    // dark_gray_10 at the bottom, because a vertical gradient runs top to bottom by default.
    val createFormGradientColor = Brush.verticalGradient(
        listOf(
            colorResource(id = R.color.gray_10_97),
            colorResource(id = R.color.dark_gray_10))
    )

    // The box fills all the space it is given, so each child column can pin itself with its own
    // align call. Both children set align explicitly, so contentAlignment does not decide where
    // they are placed.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Anchored to the bottom centre and lifted _11sdp off the bottom edge. The player row and
        // the button row are spaced _6sdp apart and centred on each other horizontally.
        Column(
            modifier = Modifier
                .align(alignment = Alignment.BottomCenter)
                .padding(bottom = dimensionResource(id = R.dimen._11sdp)),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen._6sdp)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            //  row with player information
            ATRowPlayer(
                playerId = playerId,
                playerName = playerName,

                onUpdateClick = onUpdateClick,
                onExitClick = onExitClick,
            )

            //  row with button (admin commands) panel
            ATRowButtonBlock(
                buttonsList = listOf(
                    ATButtonItem(
                        buttonIcon = R.drawable.ic_single_arrow_left,
                        buttonAction = onPreviousClick
                    ),
                    ATButtonItem(
                        buttonText = stringResource(id = R.string.admin_tools_kick),
                        buttonIcon = R.drawable.ic_kick,
                        buttonAction = onKickClick
                    ),
                    ATButtonItem(
                        buttonText = stringResource(id = R.string.admin_tools_mute),
                        buttonIcon = R.drawable.ic_mute,
                        buttonAction = onMuteClick
                    ),
                    ATButtonItem(
                        buttonText = stringResource(id = R.string.admin_tools_jail),
                        buttonIcon = R.drawable.ic_jail,
                        buttonAction = onJailClick
                    ),
                    ATButtonItem(
                        buttonText = stringResource(id = R.string.admin_tools_warn),
                        buttonIcon = R.drawable.ic_warn,
                        buttonAction = onWarnClick
                    ),
                    ATButtonItem(
                        buttonText = stringResource(id = R.string.admin_tools_slap),
                        buttonIcon =  R.drawable.ic_slap,
                        buttonAction = onSlapClick
                    ),
                    ATButtonItem(
                        buttonText = stringResource(id = R.string.admin_tools_ban),
                        buttonAction = onBanClick
                    ),
                    ATButtonItem(
                        buttonIcon = R.drawable.ic_single_arrow_right,
                        buttonAction = onNextClick
                    ),
                )
            )
        }

        // Pinned to the top-right corner, _12sdp in from both the top and the right edge. The
        // create-form button has its own _4sdp top padding, which is the only gap between it and
        // the info block. defaultMinSize sets only a floor of _77sdp by _19sdp, so the button can
        // still grow for longer translated text.
        Column(
            modifier = Modifier
                .align(alignment = Alignment.TopEnd)
                .padding(
                    top = dimensionResource(id = R.dimen._12sdp),
                    end = dimensionResource(id = R.dimen._12sdp)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            //  panel with player info
            InfoPlayerBlock(
                playerInfoList = playerInfoList,
                onStatisticClick = onStatisticClick
            )

            //  button for creating form
            MainButtonGradient(
                modifier = Modifier
                    .padding(top = dimensionResource(id = R.dimen._4sdp))
                    .defaultMinSize(
                        minWidth = dimensionResource(id = R.dimen._77sdp),
                        minHeight = dimensionResource(id = R.dimen._19sdp)
                    ),
                text = stringResource(id = R.string.admin_tools_create_a_form),
                textStyle = TypographyStyle.montserratMedium7spOr5ssp(),
                brush = createFormGradientColor,
                icon = R.drawable.ic_player_info_create_form,
                onClick = { onCreateFormClick() }
            )
        }
    }
}

/**
 * Renders the panel in a small landscape phone spec so it can be checked in the IDE. The spec has
 * no round screen and no chin.
 */
@Preview(
    name = "Phone 360 x 640 Android small",
    device = "spec:width=360dp,height=640dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape"
)
@Composable
fun PreviewATPanel() {
    // Every sample info item has the value 100 except money, which gets a ten-digit number. This
    // lets the preview show how the info block lays out one much wider value. All twelve click
    // handlers are empty lambdas, so clicks in the preview do nothing.
    ATPanel(
        playerId = 7777,
        playerName = "CoolNickname_Nick1000",
        playerInfoList = listOf(
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_level,
                text = stringResource(id = R.string.admin_tools_player_info_level),
                value = 100
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_hp,
                text = stringResource(id = R.string.admin_tools_player_info_hp),
                value = 100
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_armor,
                text = stringResource(id = R.string.admin_tools_player_info_armor),
                value = 100
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_speed,
                text = stringResource(id = R.string.admin_tools_player_info_speed),
                value = 100
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_ping,
                text = stringResource(id = R.string.admin_tools_player_info_ping),
                value = 100
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_money,
                text = stringResource(id = R.string.admin_tools_player_info_money),
                value = 1234567890
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_transport,
                text = stringResource(id = R.string.admin_tools_player_info_transport),
                value = 100
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_transport_strength,
                text = stringResource(id = R.string.admin_tools_player_info_transport_strength),
                value = 100
            )
        ),
        onStatisticClick = {},
        onCreateFormClick = {},
        onUpdateClick = {},
        onExitClick = {},
        onPreviousClick = {},
        onKickClick = {},
        onMuteClick = {},
        onJailClick = {},
        onWarnClick = {},
        onSlapClick = {},
        onBanClick = {},
        onNextClick = {}
    )
}
