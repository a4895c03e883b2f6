/*
 * Draws an admin-panel card with a player's stats, one row per item (icon, label, value), and a
 * statistics button at the bottom. The Surface stacks a faint logo under a Column that holds a
 * title, a divider line, a lazy list built from playerInfoList and the button. No state is kept
 * here: the rows are rebuilt from the list passed in on each recomposition, and button clicks go
 * straight to the caller's onStatisticClick. The preview at the end feeds the card eight sample
 * items.
 */
package com.norvavex.bronline.game.ui.admintools.adminpanel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.norvavex.bronline.R
import com.norvavex.bronline.game.gui.admintools.InfoPlayerItem
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.button.MainButtonGradient

/**
 * End point of the divider in pixels, not dp, because DrawScope offsets are pixels. So the line's
 * length on screen changes with display density.
 */
const val CANVAS_OFFSET_X = 300F
/**
 * A zero y for both ends makes the divider horizontal along the top edge of its Canvas.
 */
const val CANVAS_OFFSET_Y = 0f
/**
 * The logo is drawn at 10% opacity so it reads as a watermark behind the text.
 */
const val IMAGE_ALPHA = 0.1f

@Composable
internal fun InfoPlayerBlock(
    modifier: Modifier = Modifier,
    playerInfoList: List<InfoPlayerItem>,
    onStatisticClick: () -> Unit = {}
) {
    // The width is fixed at _115sdp. The border is half of _1sdp because dividing a Dp gives a
    // stroke thinner than the smallest dimension resource. A Material3 Surface lays its children
    // out in a Box, so the Image and the Column below overlap instead of stacking vertically.
    Surface(
        modifier = modifier
            .width(dimensionResource(id = R.dimen._115sdp)),
        shape = RoundedCornerShape(dimensionResource(id = R.dimen._8sdp)),
        color = colorResource(R.color.dark_bg_smi_dialog_67),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(
            dimensionResource(id = R.dimen._1sdp) / 2,
            colorResource(id = R.color.color_B6BFD9)
        )
    ) {

        // This is emitted before the Column, so it is drawn underneath it. Its alignment only
        // centres the painter inside the image's own bounds.
        Image(
            modifier = Modifier,
            painter = painterResource(R.drawable.ic_br_logo),
            contentDescription = null,
            alignment = Alignment.Center,
            alpha = IMAGE_ALPHA
        )

        Column(
            modifier = Modifier.padding(dimensionResource(R.dimen._5sdp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                modifier = Modifier
                    .padding(vertical = dimensionResource(R.dimen._8sdp)),
                text = stringResource(R.string.admin_tools_player_information),
                style = TypographyStyle.montserratSemiBold8spOr6ssp(),
            )

            // With fillMaxWidth and no height the Canvas measures zero tall. The line still shows
            // because drawing is not clipped to the Canvas bounds by default.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth(),
                onDraw = {
                    drawLine(
                        color = Color.White,
                        start = Offset.Zero,
                        end = Offset(CANVAS_OFFSET_X, CANVAS_OFFSET_Y)
                    )
                }
            )

            // Rows are created by index count and each row reads its item by index. An empty list
            // renders no rows, so the button sits right under the divider.
            LazyColumn(
                modifier = Modifier
                    .padding(vertical = dimensionResource(id = R.dimen._3sdp)),
                content = {
                    items(playerInfoList.size) { index ->
                        val item = playerInfoList[index]
                        // Children are laid out in order: icon, label, then a value that takes the
                        // leftover width.
                        Row(
                            modifier = Modifier
                                .padding(vertical = dimensionResource(id = R.dimen._3sdp)),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // imageRes must be a valid drawable id, or painterResource fails when
                            // it is composed.
                            Image(
                                painter = painterResource(id = item.imageRes),
                                contentDescription = null
                            )
                            Text(
                                text = item.text,
                                style = TypographyStyle.montserratBold8spOr6ssp()
                            )
                            // weight(1f) gives this Text all the remaining row width, and
                            // TextAlign.End pushes the number to the right edge. The value is
                            // shown with plain toString, so 1234567890 appears as "1234567890"
                            // without digit grouping.
                            Text(
                                modifier = Modifier.weight(1f),
                                text = item.value.toString(),
                                style = TypographyStyle.montserratBold8spOr6ssp(),
                                textAlign = TextAlign.End
                            )
                        }
                    }
                }
            )

            // defaultMinSize keeps the button at least 81 by 19 sdp but lets it grow to fit longer
            // localized text. The click goes to onStatisticClick, which does nothing by default.
            MainButtonGradient(
                modifier = Modifier.defaultMinSize(
                    minWidth = dimensionResource(id = R.dimen._81sdp),
                    minHeight = dimensionResource(id = R.dimen._19sdp)
                ),
                text = stringResource(R.string.admin_tools_statistic),
                style = TypographyStyle.montserratBold8spOr6ssp(),
                onClick = onStatisticClick
            )
        }
    }
}

@Composable
@Preview(name = "BlockInfoPlayer")
fun PreviewBlockInfoPlayer() {
    // stringResource can be called while building the list because the preview function is itself
    // composable. The large money value shows how a wide number fits next to its label.
    InfoPlayerBlock(
        playerInfoList = listOf(
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_level,
                text = stringResource(R.string.admin_tools_player_info_level),
                value = 100
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_hp,
                text = stringResource(R.string.admin_tools_player_info_hp),
                value = 100
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_armor,
                text = stringResource(R.string.admin_tools_player_info_armor),
                value = 100
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_speed,
                text = stringResource(R.string.admin_tools_player_info_speed),
                value = 100
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_ping,
                text = stringResource(R.string.admin_tools_player_info_ping),
                value = 100
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_money,
                text = stringResource(R.string.admin_tools_player_info_money),
                value = 1234567890
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_transport,
                text = stringResource(R.string.admin_tools_player_info_transport),
                value = 100
            ),
            InfoPlayerItem(
                imageRes = R.drawable.ic_player_info_transport_strength,
                text = stringResource(R.string.admin_tools_player_info_transport_strength),
                value = 100
            )
        )
    )
}
