/*
 * Lays out a reward preview card as a Column: a framed image, a centred description and a
 * MainButtonGradient. The frame colour is picked from RARITY_COLORS by rarity, and the button
 * label by typeOfReward. A single onButtonClick serves every label, so the caller decides what
 * each press does.
 */
package com.norvavex.bronline.game.ui.widget.dialog

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.norvavex.bronline.R
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.button.MainButtonGradient
import com.norvavex.bronline.game.ui.widget.utils.ImageBitmap

/**
 * The colours are ordered by rarity index, 0 to 4, and the lookup below clamps to this range.
 */
private val RARITY_COLORS = intArrayOf(
    R.color.rarity_common, R.color.rarity_uncommon, R.color.rarity_rare, R.color.rarity_epic, R.color.rarity_legendary,
)

/**
 * A reward's preview: its image framed in the colour of its [rarity] (0 common ... 4 legendary),
 * its description and one button, "Забрать" for a reward that can be taken ([typeOfReward] 2),
 * "Получено" for one already taken (3), else "Понятно".
 */
@Composable
fun PreviewRewardDialogUi(
    modifier: Modifier = Modifier,
    rewardDescription: String,
    typeOfReward: Int,
    rarity: Int,
    prizeImage: Bitmap?,
    onButtonClick: () -> Unit,
) {
    // Shared by the background and the border, so both follow the same rounded corners.
    val shape = RoundedCornerShape(dimensionResource(R.dimen._8sdp))
    // rarity is clamped to the array's indices: -1 gives the common colour and 7 the legendary
    // one, instead of an index failure. The border comes before the padding, so the frame sits on
    // the card's edge.
    Column(
        modifier = modifier
            .width(dimensionResource(R.dimen._200sdp))
            .background(colorResource(R.color.dark_bg_smi_dialog_67), shape)
            .border(dimensionResource(R.dimen._1sdp), colorResource(RARITY_COLORS[rarity.coerceIn(RARITY_COLORS.indices)]), shape)
            .padding(dimensionResource(R.dimen._10sdp)),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen._8sdp)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed 80 sdp box keeps the card's height stable even when prizeImage is null and
        // nothing is drawn inside it.
        Box(modifier = Modifier.size(dimensionResource(R.dimen._80sdp)), contentAlignment = Alignment.Center) {
            // A null bitmap draws nothing here.
            ImageBitmap(bitmap = prizeImage)
        }
        Text(text = rewardDescription, style = TypographyStyle.montserratMedium12spOr9ssp(textAlign = TextAlign.Center))
        // Any typeOfReward other than 2 or 3, including negative values, falls back to the common
        // OK label.
        MainButtonGradient(
            text = stringResource(
                when (typeOfReward) {
                    2 -> R.string.reward_dialog_get
                    3 -> R.string.reward_dialog_received
                    else -> R.string.common_ok
                }
            ),
            onClick = onButtonClick,
        )
    }
}
