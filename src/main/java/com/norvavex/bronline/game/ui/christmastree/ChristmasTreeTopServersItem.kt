/*
 * Renders one row of a Christmas tree top-servers list as a fixed-height box holding a
 * three-column row of place, server name and level. When the item is the player's own server, the
 * box gets a tinted background and an aura layer with a red gradient glow and a thin underline.
 * The aura is declared before the row, so the text paints over it. The place text is colored by
 * matching its string against the first three places.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.enum_.SideEnum
import com.norvavex.bronline.game.core.extension.dpToPx
import com.norvavex.bronline.game.gui.christmastree.model.ChristmasTreeTopListOfServersItem
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.other.ColoredRectangle
import com.norvavex.bronline.game.ui.widget.other.GradientSphere

/**
 * Fraction of the padded row width given to fillMaxWidth, so the aura box spans 95.5% of it.
 */
const val WIDTH_FOR_AURA_PERCENT = 0.955f
/**
 * Scale is applied after the height is set and affects drawing only, so the sphere draws at 60% of
 * its width and 40% of its height while its layout size stays the same.
 */
const val SCALE_X_FOR_GRADIENT_SPHERE = 0.6f
const val SCALE_Y_FOR_GRADIENT_SPHERE = 0.4f
/**
 * Gradient stop: red sits at 0.05 and fades to transparent by 1.
 */
const val START_OF_GRADIENT = 0.05f
/**
 * Fraction of the aura box width taken by the underline, leaving the centered fifth.
 */
const val WEIGHT_FOR_UNDERLINE = 0.2f
/**
 * Row splits width by weight ratio: 0.5 + 0.8 + 0.6 = 1.9, so place gets about 26%, name about 42%
 * and level about 32%.
 */
const val WEIGHT_FOR_PLACE = 0.5f
const val WEIGHT_FOR_SERVER_NAME = 0.8f
const val WEIGHT_FOR_LEVEL = 0.6f

/**
 * Compared by string equality with item.place, so only exactly "1", "2" or "3" get medal colors; a
 * value like "01" falls through to white.
 */
const val FIRST_PLACE = "1"
const val SECOND_PLACE = "2"
const val THIRD_PLACE = "3"

@Composable
fun ChristmasTreeTopServersItem(
    item: ChristmasTreeTopListOfServersItem,
) {
    // Background precedes clip and padding in the chain, so the highlight covers the padding area
    // too. The clip keeps the offset glow from drawing outside the row.
    Box(
        modifier = Modifier
            .height(dimensionResource(R.dimen._17sdp))
            .fillMaxWidth()
            .background(
                    if (item.isPlayersServer) colorResource(R.color.color_79_252736) else Color.Transparent
            )
            .clip(RectangleShape)
            .padding(
                start = dimensionResource(R.dimen._1sdp),
                top = dimensionResource(R.dimen._3sdp),
                end = dimensionResource(R.dimen._1sdp),
                bottom = 0.dp,
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Highlight aura and underline for the player's own server
        if (item.isPlayersServer) {
            // BottomCenter alignment anchors both the sphere and the underline to the bottom of
            // this box.
            Box(modifier = Modifier
                .fillMaxWidth(WIDTH_FOR_AURA_PERCENT),
                contentAlignment = Alignment.BottomCenter) {
                // The sphere is pushed 20sdp down after scaling, so most of it falls below the row
                // and is cut by the outer clip. Its size is converted to pixels with dpToPx.
                GradientSphere(
                    modifier = Modifier
                        .height(dimensionResource(R.dimen._26sdp))
                        .scale(scaleX = SCALE_X_FOR_GRADIENT_SPHERE, scaleY = SCALE_Y_FOR_GRADIENT_SPHERE)
                        .offset(y = dimensionResource(R.dimen._20sdp)),
                    sphereArrangement = SideEnum.BOTTOM_CENTER,
                    centerColors = arrayOf(
                        START_OF_GRADIENT to colorResource(id = R.color.red_bg_queue_smi_dialog),
                        1f to Color.Transparent,
                    ),
                    endCenterOffset = 1f,
                    size = dpToPx(dimensionResource(R.dimen._44sdp))
                )
                // The gradient goes from transparent to orange and back, so the 1dp line fades out
                // at both ends.
                ColoredRectangle(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth(WEIGHT_FOR_UNDERLINE)
                        .height(1.dp),
                    brush = Brush.linearGradient(listOf(
                        Color.Transparent,
                        colorResource(id = R.color.color_80_F24C12),
                        Color.Transparent
                    ))
                )
            }
        }
        Row(modifier = Modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top) {
            Text(
                modifier = Modifier.weight(WEIGHT_FOR_PLACE),
                text = item.place,
                style = TypographyStyle.montserratSemiBold12spOr9ssp(
                        when (item.place) {
                            FIRST_PLACE -> colorResource(id = R.color.orange_50)
                            SECOND_PLACE -> colorResource(id = R.color.silver_B6B3B3)
                            THIRD_PLACE -> colorResource(id = R.color.bronze_DC9429)
                            else -> Color.White
                        },
                    textAlign = TextAlign.Center,
                    offset = Offset(0f, 0f),
                    blurRadius = 0f
                )
            )
            // A single line stops long server names from wrapping inside the fixed row height.
            Text(
                modifier = Modifier.weight(WEIGHT_FOR_SERVER_NAME),
                maxLines = 1,
                text = item.serverName,
                style = TypographyStyle.montserratSemiBold12spOr9ssp(
                    textAlign = TextAlign.Center,
                    offset = Offset(0f, 0f),
                    blurRadius = 0f
                )
            )
            Text(
                modifier = Modifier.weight(WEIGHT_FOR_LEVEL),
                text = item.level,
                style = TypographyStyle.montserratSemiBold12spOr9ssp(
                    textAlign = TextAlign.Center,
                    offset = Offset(0f, 0f),
                    blurRadius = 0f
                )
            )
        }
    }
}

/**
 * Landscape 844 by 390 dp reference phone.
 */
@Preview(
    device = "spec:id=reference_phone,shape=Normal,width=844,height=390,unit=dp,dpi=420",
)
@Composable
fun PreviewChristmasTreeTopServersItem(
){
    // isPlayersServer is true so the preview shows the highlight, and place "5" gives white place
    // text.
    ChristmasTreeTopServersItem(
        item = ChristmasTreeTopListOfServersItem(
            place = "5",
            serverName = "MAKHACHKALA",
            level = "22",
            isPlayersServer = true
        )
    )
}
