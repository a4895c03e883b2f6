/*
 * Draws the admin panel's rows in Compose: a player row with the watched player's label and two
 * buttons, and a row of command buttons built from a list of ATButtonItem. Both rows draw every
 * button through the private ATButton. ATButton wraps a rounded tile in ClickAnimateBlock and
 * passes the item's buttonAction on as its click handler. An item may carry an icon, text or both,
 * and each part is drawn only when its field is set.
 */
package com.norvavex.bronline.game.ui.admintools.adminpanel

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.norvavex.bronline.R
import com.norvavex.bronline.game.gui.admintools.model.ATButtonItem
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.block.ClickAnimateBlock

/** The watched player's id and nickname, with the update and exit buttons. */
@Composable
internal fun ATRowPlayer(
    playerId: Int,
    playerName: String,
    onUpdateClick: () -> Unit,
    onExitClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .background(colorResource(R.color.dark_bg_smi_dialog_67), RoundedCornerShape(dimensionResource(R.dimen._8sdp)))
            .padding(horizontal = dimensionResource(R.dimen._8sdp), vertical = dimensionResource(R.dimen._4sdp)),
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen._8sdp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label puts the name first and the id in brackets, so a player named Player with id
        // 42 reads "Player [42]".
        Text(text = "$playerName [$playerId]", style = TypographyStyle.montserratBold12spOr9ssp())
        // The update button carries text only and the exit button an icon only, so each ATButton
        // here draws just one part.
        ATButton(ATButtonItem(buttonText = stringResource(R.string.common_update), buttonAction = onUpdateClick))
        ATButton(ATButtonItem(buttonIcon = R.drawable.ic_exit, buttonAction = onExitClick))
    }
}

/** The row of admin command buttons. */
@Composable
internal fun ATRowButtonBlock(buttonsList: List<ATButtonItem>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen._4sdp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Buttons keep the list's order from left to right, 4sdp apart, and an empty list gives an
        // empty row.
        buttonsList.forEach { ATButton(it) }
    }
}

@Composable
private fun ATButton(item: ATButtonItem) {
    ClickAnimateBlock(onClick = item.buttonAction) {
        Row(
            modifier = Modifier
                .background(colorResource(R.color.dark_bg_smi_dialog_67), RoundedCornerShape(dimensionResource(R.dimen._4sdp)))
                .padding(dimensionResource(R.dimen._4sdp)),
            horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen._2sdp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon comes before the text, and a null field leaves its slot out, so no blank
            // gap is drawn. An item with neither field set still draws a small padded, coloured
            // tile.
            item.buttonIcon?.let {
                Image(painterResource(it), contentDescription = null, modifier = Modifier.size(dimensionResource(R.dimen._12sdp)))
            }
            item.buttonText?.let { Text(text = it, style = TypographyStyle.montserratMedium9spOr7ssp()) }
        }
    }
}
