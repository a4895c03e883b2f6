/*
 * Draws one row of the Christmas tree top list in Jetpack Compose from a
 * ChristmasTreeTopListItemUi. The item's own place picks the place-number color and whether bold
 * or medium text styles are used. The separate playerPlace argument only decides whether a red
 * glow and underline are drawn behind the row. The texts sit in a weighted Row layered over a
 * gradient-filled, clipped Box.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.enum_.SideEnum
import com.norvavex.bronline.game.core.extension.IfTrue
import com.norvavex.bronline.game.core.extension.dpToPx
import com.norvavex.bronline.game.gui.christmastree.model.ChristmasTreeTopListItemUi
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.other.ColoredRectangle
import com.norvavex.bronline.game.ui.widget.other.GradientSphere

/**
 * Stop positions paired with the glow color and with transparent in the colorsWithStops array
 * passed to GradientSphere.
 */
private const val COLOR_STOPS_START = 0.3f
private const val COLOR_STOPS_END = 1f
/**
 * The underline spans 60% of the row's width and is centered at the bottom.
 */
private const val COLORED_RECTANGLE_WIDTH_PERCENT = 0.6f

private const val GRADIENT_SPHERE_ALPHA = 1f
private const val GRADIENT_SPHERE_SCALE_X = 1f
/**
 * Halves the glow vertically while keeping its full width.
 */
private const val GRADIENT_SPHERE_SCALE_Y = 0.5f

/**
 * Row weights are relative and sum to 1.52, so the place gets about 14.5% of the Row's width, the
 * name 39.5%, the level 19.7% and the reward 26.3%.
 */
const val TEXT_PLACE_WEIGHT = 0.22f
const val TEXT_NAME_WEIGHT = 0.6f
const val TEXT_LEVEL_WEIGHT = 0.3f
const val TEXT_REWARD_WEIGHT = 0.4f

/**
 * The glow's layout box takes only 1% of the row's height. On a 26sdp row that is about 0.26sdp,
 * before it is pushed 75sdp down by the offset.
 */
const val GRADIENT_SPHERE_HEIGHT_PERCENT = 0.01f

@Composable
fun ChristmasTreeTopListItem(
    modifier: Modifier = Modifier,
    item: ChristmasTreeTopListItemUi,
    playerPlace: Int
) {
    // Chosen from the item's place, not the highlighted-place argument: 1 is orange, 2 silver, 3
    // bronze and any other value white. Only the place number uses this color.
    val color = when (item.playerPlace) {
        1 -> colorResource(R.color.orange_50)
        2 -> colorResource(R.color.silver_B6B3B3)
        3 -> colorResource(R.color.bronze_DC9429)
        else -> Color.White
    }

    // Place 1 gets the bold variant in all three styles, and every other place gets medium. Only
    // this style receives the place color; the other two keep the style's own color.
    val placeTextStyle = if (item.playerPlace == 1) {
        TypographyStyle.montserratBold15spOr12ssp(color = color, textAlign = TextAlign.Center)
    } else {
        TypographyStyle.montserratMedium15spOr12ssp(color = color, textAlign = TextAlign.Center)
    }

    val primaryTextStyle = if (item.playerPlace == 1) {
        TypographyStyle.montserratBold15spOr12ssp(textAlign = TextAlign.Center)
    } else {
        TypographyStyle.montserratMedium15spOr12ssp(textAlign = TextAlign.Center)
    }

    val secondaryTextStyle = if (item.playerPlace == 1) {
        TypographyStyle.montserratBold12spOr9ssp(textAlign = TextAlign.Center)
    } else {
        TypographyStyle.montserratMedium12spOr9ssp(textAlign = TextAlign.Center)
    }

    // Fades from the dark fill at the start edge to transparent at the end edge.
    val backgroundBrush = Brush.horizontalGradient(
        listOf(
            colorResource(R.color.color_252736),
            Color.Transparent
        )
    )

    // Padding comes before clip and background, so the rounded fill is inset 12sdp at the start
    // and 4sdp at the end of the 26sdp height. The clip also cuts off any glow drawn outside that
    // shape.
    Box(
        modifier = modifier
            .height(dimensionResource(R.dimen._26sdp))
            .padding(
                start = dimensionResource(R.dimen._12sdp),
                end = dimensionResource(R.dimen._4sdp)
            )
            .clip(RoundedCornerShape(dimensionResource(R.dimen._2sdp)))
            .background(
                brush = backgroundBrush
            ),
        contentAlignment = Alignment.Center
    ) {
        // Glow and underline for the row of the highlighted place
        IfTrue(item.playerPlace == playerPlace) {
            // Box children draw in order, so the glow and underline are painted beneath the text
            // Row that follows.
            GradientSphere(
                alpha = GRADIENT_SPHERE_ALPHA,
                sideEnum = SideEnum.BOTTOM_CENTER,
                modifier = Modifier
                    .fillMaxHeight(GRADIENT_SPHERE_HEIGHT_PERCENT)
                    .fillMaxWidth()
                    .scale(
                        scaleX = GRADIENT_SPHERE_SCALE_X,
                        scaleY = GRADIENT_SPHERE_SCALE_Y
                    )
                    .offset(y = dimensionResource(R.dimen._75sdp)),
                colorsWithStops = arrayOf(
                    COLOR_STOPS_START to colorResource(R.color.color_FFE2310C),
                    COLOR_STOPS_END to Color.Transparent
                ),
                radius = dimensionResource(R.dimen._100sdp).dpToPx()
            )

            // A 1sdp line whose gradient runs transparent, orange, transparent, so it fades out at
            // both ends.
            ColoredRectangle(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(COLORED_RECTANGLE_WIDTH_PERCENT)
                    .height(dimensionResource(R.dimen._1sdp)),
                brush = Brush.linearGradient(
                    listOf(
                        Color.Transparent,
                        colorResource(R.color.color_80_F24C12),
                        Color.Transparent
                    )
                )
            )
        }

        // All four children are weighted and share the whole width, so SpaceBetween leaves no
        // gaps. The 10sdp start padding adds to the Box's 12sdp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = dimensionResource(R.dimen._10sdp)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One line with an ellipsis keeps the row at its fixed height even for wide values.
            Text(
                modifier = Modifier
                    .weight(TEXT_PLACE_WEIGHT),
                text = item.playerPlace.toString(),
                style = placeTextStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // Long names, such as the preview's, are cut with an ellipsis instead of wrapping.
            Text(
                modifier = Modifier
                    .weight(TEXT_NAME_WEIGHT),
                text = item.playerName,
                style = primaryTextStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Text(
                modifier = Modifier
                    .weight(TEXT_LEVEL_WEIGHT),
                text = item.playerLevel.toString(),
                style = primaryTextStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // Up to two lines are allowed, so a value with one line break, as in the preview,
            // shows both parts in the smaller secondary style.
            Text(
                modifier = Modifier
                    .weight(TEXT_REWARD_WEIGHT),
                text = item.playerRewardOrServer,
                style = secondaryTextStyle,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
@Preview(name = "ChristmasTreeTopListItem")
fun PreviewChristmasTreeTopListItem() {
    // Item place 1 with highlighted place 2 shows the orange bold styling without the glow or
    // underline.
    ChristmasTreeTopListItem(
        item = ChristmasTreeTopListItemUi(
            playerPlace = 1,
            playerName = "Sample_Playerwithlongnickname",
            playerLevel = 42,
            playerRewardOrServer = "Уникальный\nавтомобиль"
        ),
        playerPlace = 2,
    )
}
