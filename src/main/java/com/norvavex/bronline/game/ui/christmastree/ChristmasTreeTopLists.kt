/*
 * Builds a full-screen leaderboard dialog. A left block holds a close button, a title with a
 * reward icon and a card with the player's own place. A right column holds a column header, a
 * scrollable ranked list and, when needed, the player's own row under it. ChristmasTreeTopLists
 * takes all content as parameters and keeps only the list's scroll state, so the caller chooses
 * the title, the fourth column's label and whether the player already appears in the list. The
 * list rows and the extra player row are all drawn by ChristmasTreeTopListItem, which gets the
 * player's place alongside each item.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.enum_.SideEnum
import com.norvavex.bronline.game.core.extension.dpToPx
import com.norvavex.bronline.game.core.extension.htmlTextToAnnotatedString
import com.norvavex.bronline.game.gui.christmastree.model.ChristmasTreeTopListItemUi
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.block.ClickAnimateBlock
import com.norvavex.bronline.game.ui.widget.other.ColoredRectangle
import com.norvavex.bronline.game.ui.widget.other.FakeDialog
import com.norvavex.bronline.game.ui.widget.other.GradientSphere

/**
 * The header row takes 95% of the header strip's width and is centred in it, so about 2.5% of the
 * width is left on each side before the row's own 6sdp start padding.
 */
const val TITLE_LIST_WIDTH_PERCENT = 0.95f
/**
 * The four header cell weights are relative shares, not percentages. They sum to 1.51, so the
 * place cell gets 0.3 / 1.51, about 20% of the row after padding, the nickname about 33%, the
 * level about 23% and the reward or server cell about 24%. Changing any one weight changes all
 * four widths.
 */
const val TITLE_LIST_PLACE_WEIGHT_PERCENT = 0.3f
const val TITLE_LIST_NICKNAME_WEIGHT_PERCENT = 0.5f
const val TITLE_LIST_LEVEL_WEIGHT_PERCENT = 0.35f
const val TITLE_LIST_REWARD_OR_SERVER_WEIGHT_PERCENT = 0.36f
/**
 * The left block takes 35% of the dialog row. The list column after it calls fillMaxWidth, and Row
 * measures unweighted children in order, so the list gets the remaining 65% minus its 8sdp end
 * padding.
 */
const val LEFT_BLOCK_WIDTH_PERCENT = 0.35f
/**
 * A pivot of 0,0 is the top-left corner. This matches the close button's TopStart placement, so
 * its click animation is anchored at that corner.
 */
private const val BTN_BACK_PIVOT_FRACTION_X = 0f
private const val BTN_BACK_PIVOT_FRACTION_Y = 0f
/**
 * The sphere's slot is only 1% of the card's available height, and the sphere is then offset 65sdp
 * down. Offset does not change measured size, so the card's height still comes from its text.
 */
const val GRADIENT_SPHERE_PLACE_HEIGHT_PERCENT = 0.01f
/**
 * Passed as parentAlpha, so the sphere is drawn at full opacity.
 */
const val GRADIENT_SPHERE_PLACE_ALPHA = 1f
/**
 * The bottom divider spans 70% of the 158sdp card, about 110.6sdp, and is centred by its
 * BottomCenter alignment.
 */
private const val COLORED_RECTANGLE_WIDTH_PERCENT = 0.7f
/**
 * The sphere's colour resource sits at stop 0.4 and fades to transparent at stop 1.0, so the outer
 * 60% of the gradient is the fade.
 */
private const val COLOR_STOPS_START = 0.4f
private const val COLOR_STOPS_END = 1f

/**
 * Apart from scroll position, the screen holds no state: all text and rows come from the
 * parameters, and the only action is onBackClick. When isPlayerInTopList is false, playerItem is
 * drawn a second time under the list. The caller should therefore pass true whenever playerItem is
 * already in playersListItem, or the player shows twice. playerItem.playerPlace also feeds the
 * card text and every list row.
 */
@Composable
fun ChristmasTreeTopLists(
    modifier: Modifier = Modifier,
    isServerTree: Boolean = false,
    playerItem: ChristmasTreeTopListItemUi,
    playersListItem: List<ChristmasTreeTopListItemUi>,
    titleText: AnnotatedString,
    rewardOrServerText: String,
    isPlayerInTopList: Boolean = false,
    onBackClick: () -> Unit
) {
    // Remembered across recompositions, so the list keeps its scroll position when new parameters
    // arrive.
    val state = rememberLazyListState()
    // Background of the whole list column, running from a dark colour at the top to black at the
    // bottom. It is built during composition because colorResource can only be read there.
    val listBgColor = Brush.verticalGradient(
        listOf(
            colorResource(R.color.color_1C1D26),
            Color.Black
        )
    )

    // Gradient for the header strip only. The strip is clipped to the same 5sdp corners as the
    // list column, so its top corners line up with the column's.
    val listHeaderBgColor = Brush.verticalGradient(
        listOf(
            colorResource(R.color.color_676B89),
            colorResource(R.color.color_252736)
        )
    )

    // FakeDialog gets a translucent black backdrop and hosts a single Row: the left block first,
    // then the list column.
    FakeDialog(
        modifier = modifier,
        backGroundColor = colorResource(R.color.black80),
        content = {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The close button and the title group are both children of this one Box. The
                // button is pinned top-left, and the title group is centred over the block's full
                // height regardless of the button.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(LEFT_BLOCK_WIDTH_PERCENT)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A click forwards to onBackClick. The visible part is the shared header block
                    // labelled with the common close string.
                    ClickAnimateBlock(
                        modifier = Modifier.align(Alignment.TopStart),
                        transformOrigin = TransformOrigin(BTN_BACK_PIVOT_FRACTION_X, BTN_BACK_PIVOT_FRACTION_Y),
                        onClick = { onBackClick() },
                        view = {
                            HeaderBlock(titleResId = R.string.common_close)
                        },
                    )
                    // Title group: the icon-and-title row sits above the place card, 15sdp apart
                    // and centred horizontally.
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        verticalArrangement = Arrangement.spacedBy(
                            dimensionResource(id = R.dimen._15sdp)
                        ),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Row(
                            modifier = Modifier.padding(
                                horizontal = dimensionResource(id = R.dimen._2sdp)
                            ),
                            horizontalArrangement = Arrangement.spacedBy(
                                dimensionResource(id = R.dimen._12sdp)
                            ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A 32sdp square in which the reward icon fills the box and a
                            // silhouette icon sits on its bottom edge. Later children of a Box are
                            // drawn on top, so the silhouette overlays the reward icon.
                            Box(
                                modifier = Modifier.size(dimensionResource(id = R.dimen._32sdp)),
                                contentAlignment = Alignment.BottomCenter
                            ) {
                                Image(
                                    painter = painterResource(id = R.drawable.ic_reward),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize()
                                )
                                // For a server tree, a wider 32x18sdp icon is shown; otherwise a
                                // 14x18sdp icon. The Box's BottomCenter alignment places either
                                // one.
                                if (isServerTree) {
                                    Image(
                                        painter = painterResource(id = R.drawable.ic_three_silhouettes),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .height(dimensionResource(id = R.dimen._18sdp))
                                            .width(dimensionResource(id = R.dimen._32sdp))
                                    )
                                } else {
                                    Image(
                                        painter = painterResource(id = R.drawable.ic_one_silhouette),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .height(dimensionResource(id = R.dimen._18sdp))
                                            .width(dimensionResource(id = R.dimen._14sdp))
                                    )
                                }
                            }
                            // titleText is already annotated, so the caller's styling spans are
                            // kept on top of the base typography. The preview, for example,
                            // converts an HTML string.
                            Text(
                                text = titleText,
                                style = TypographyStyle.montserratBold17spOr13ssp()
                            )
                        }
                        // Place card with a fixed width of 158sdp. Its height follows the padded
                        // text, because the sphere is offset and the divider is aligned to the
                        // bottom. Children are drawn in order, so the text sits above the glow and
                        // the line.
                        Box(
                            modifier = Modifier
                                .width(dimensionResource(id = R.dimen._158sdp))
                                .clip(RoundedCornerShape(dimensionResource(id = R.dimen._2sdp)))
                                .background(
                                    color = colorResource(R.color.color_79_252736),
                                    shape = RoundedCornerShape(dimensionResource(id = R.dimen._2sdp))
                                ),
                            contentAlignment = Alignment.TopCenter
                        ) {
                            // Glow with a 70sdp radius, converted with dpToPx and anchored by
                            // SideEnum.BOTTOM_CENTER in a thin slot pushed 65sdp down from the
                            // card's top. The card's clip cuts off anything drawn outside its
                            // rounded bounds.
                            GradientSphere(
                                modifier = Modifier
                                    .fillMaxHeight(GRADIENT_SPHERE_PLACE_HEIGHT_PERCENT)
                                    .offset(y = dimensionResource(id = R.dimen._65sdp)),
                                alignment = SideEnum.BOTTOM_CENTER,
                                gradientRadius = dimensionResource(id = R.dimen._70sdp).dpToPx(),
                                parentAlpha = GRADIENT_SPHERE_PLACE_ALPHA,
                                colorStops = arrayOf(
                                    COLOR_STOPS_START to colorResource(R.color.color_FFE2310C),
                                    COLOR_STOPS_END to Color.Transparent
                                )
                            )
                            // A 1sdp line along the card's bottom edge, transparent at both ends.
                            // The default linearGradient runs corner to corner of the line, which
                            // at this height is in effect left to right.
                            ColoredRectangle(
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .fillMaxWidth(COLORED_RECTANGLE_WIDTH_PERCENT)
                                    .height(dimensionResource(id = R.dimen._1sdp)),
                                brush = Brush.linearGradient(
                                    listOf(
                                        Color.Transparent,
                                        colorResource(R.color.color_80_F24C12),
                                        Color.Transparent
                                    )
                                )
                            )
                            // The player's place fills the format argument of the string resource,
                            // for example 22 in the preview. The 5sdp padding sets the card's
                            // height.
                            Text(
                                text = stringResource(id = R.string.christmas_tree_your_place, playerItem.playerPlace),
                                modifier = Modifier.padding(dimensionResource(id = R.dimen._5sdp)),
                                style = TypographyStyle.montserratExtraBoldItalic20spOr15ssp()
                            )
                        }
                    }
                }

                // List column, aligned to the bottom of the Row and sized to its content, so a
                // short list leaves empty space above it rather than stretching. Clipping before
                // the background gives the gradient rounded corners.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = dimensionResource(id = R.dimen._8sdp))
                        .clip(RoundedCornerShape(dimensionResource(id = R.dimen._5sdp)))
                        .align(Alignment.Bottom)
                        .background(listBgColor),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The header strip spans the column's full width, while the Row inside it is
                    // narrower and centred.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(dimensionResource(id = R.dimen._5sdp)))
                            .background(listHeaderBgColor),
                        contentAlignment = Alignment.Center
                    ) {
                        // SpaceBetween adds no gaps here, because every cell has a weight and the
                        // weights use up all the width.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth(TITLE_LIST_WIDTH_PERCENT)
                                .clip(RoundedCornerShape(dimensionResource(id = R.dimen._5sdp)))
                                .padding(
                                    start = dimensionResource(id = R.dimen._6sdp),
                                    top = dimensionResource(id = R.dimen._12sdp),
                                    bottom = dimensionResource(id = R.dimen._12sdp)
                                ),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Each fixed header label uses the same style with centred text, so it
                            // sits over the middle of its weighted cell.
                            Text(
                                text = stringResource(id = R.string.common_place),
                                modifier = Modifier.weight(TITLE_LIST_PLACE_WEIGHT_PERCENT),
                                style = TypographyStyle.montserratSemiBold16spOr12ssp(
                                    textAlign = TextAlign.Center
                                )
                            )

                            Text(
                                text = stringResource(id = R.string.common_nickname),
                                modifier = Modifier.weight(TITLE_LIST_NICKNAME_WEIGHT_PERCENT),
                                style = TypographyStyle.montserratSemiBold16spOr12ssp(
                                    textAlign = TextAlign.Center
                                )
                            )

                            Text(
                                text = stringResource(id = R.string.common_level),
                                modifier = Modifier.weight(TITLE_LIST_LEVEL_WEIGHT_PERCENT),
                                style = TypographyStyle.montserratSemiBold16spOr12ssp(
                                    textAlign = TextAlign.Center
                                )
                            )

                            // The label for this column comes from the caller. The preview, for
                            // example, passes the prize string.
                            Text(
                                text = rewardOrServerText,
                                modifier = Modifier.weight(TITLE_LIST_REWARD_OR_SERVER_WEIGHT_PERCENT),
                                style = TypographyStyle.montserratSemiBold16spOr12ssp(
                                    textAlign = TextAlign.Center
                                )
                            )
                        }
                    }

                    // With weight(1f, fill = false), the list is measured after the unweighted
                    // header and player row. It takes at most the height they leave, but no more
                    // than its items need. A long list scrolls instead of pushing the player's row
                    // off screen.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .fillMaxWidth()
                            .padding(
                                top = dimensionResource(id = R.dimen._8sdp),
                                bottom = dimensionResource(id = R.dimen._8sdp)
                            ),
                        state = state,
                        verticalArrangement = Arrangement.spacedBy(
                            dimensionResource(id = R.dimen._8sdp)
                        ),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Every row gets the same playerPlace from playerItem, while the row's own
                        // place comes from item. That lets the row compare the two. An
                        // empty list leaves only the header above.
                        items(playersListItem.size) { index ->
                            ChristmasTreeTopListItem(
                                item = playersListItem[index],
                                playerPlace = playerItem.playerPlace
                            )
                        }
                    }

                    // The player's own row is shown under the list when they are not in the top
                    if (!isPlayerInTopList) {
                        // Uses the same item composable as the list, passing the player's own
                        // place as both the item's place and the compared place. The 8sdp bottom
                        // padding matches the list's spacing.
                        ChristmasTreeTopListItem(
                            modifier = Modifier.padding(bottom = dimensionResource(id = R.dimen._8sdp)),
                            item = playerItem,
                            playerPlace = playerItem.playerPlace
                        )
                    }
                }
            }
        }
    )
}

/**
 * Renders the screen in landscape at 420 dpi for each listed width and height spec.
 */
@Composable
@Preview(name = "Phone 1", device = "spec:width=336dp,height=692dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Phone 2", device = "spec:width=360dp,height=572dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Phone 3 Redmi 4x", device = "spec:width=360dp,height=615dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Android small", device = "spec:width=360dp,height=640dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Phone 5 Samsung m23", device = "spec:width=384dp,height=783dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Android large", device = "spec:width=390dp,height=844dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Phone 7", device = "spec:width=392dp,height=823dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Phone 8 Poco x3 pro", device = "spec:width=392dp,height=792dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Phone 9 IPhone 13", device = "spec:width=390dp,height=844dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Phone 10", device = "spec:width=411dp,height=891dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Phone 11", device = "spec:width=412dp,height=915dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Phone 12", device = "spec:width=480dp,height=854dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Table 1 Xiaomi", device = "spec:width=594dp,height=1126dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Table 2 Figma small", device = "spec:width=744dp,height=1133dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Table 3", device = "spec:width=744dp,height=1280dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Table 4", device = "spec:width=760dp,height=1280dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Table 5", device = "spec:width=760dp,height=1333dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Table 6", device = "spec:width=768dp,height=1024dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Table 7 Figma big", device = "spec:width=889dp,height=1280dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Table 8", device = "spec:width=940dp,height=1510dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Table 9", device = "spec:width=944dp,height=1133dp,dpi=420,isRound=false,orientation=landscape")
@Preview(name = "Table 10 Figma Surfase PRO 8", device = "spec:width=960dp,height=1440dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Table 11", device = "spec:width=1200dp,height=1600dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Table 12", device = "spec:width=1200dp,height=2000dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Preview(name = "Table 13", device = "spec:width=1480dp,height=1970dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
fun PreviewChristmasTreeTopLists() {
    // Sample data puts the player at place 22 with isPlayerInTopList false, so the player's row
    // appears under the six list rows. One row uses 9999 for both place and level, so four-digit
    // values are rendered too.
    ChristmasTreeTopLists(
        isServerTree = false,
        playerItem = ChristmasTreeTopListItemUi(
            playerPlace = 22,
            playerName = "Fedorovech_Kerelchenkodbabas",
            playerLevel = 42,
            playerRewardOrServer = "Уникальный\nавтомобиль"
        ),
        playersListItem = listOf(
            ChristmasTreeTopListItemUi(
                playerPlace = 1,
                playerName = "Nick_Name",
                playerLevel = 44,
                playerRewardOrServer = "Уникальный\nавтомобиль"
            ),
            ChristmasTreeTopListItemUi(
                playerPlace = 9999,
                playerName = "Fedorovech_Kerelchenkodbabas",
                playerLevel = 9999,
                playerRewardOrServer = "Уникальный\nавтомобиль"
            ),
            ChristmasTreeTopListItemUi(
                playerPlace = 3,
                playerName = "Nick_Name",
                playerLevel = 34,
                playerRewardOrServer = "Уникальный"
            ),
            ChristmasTreeTopListItemUi(
                playerPlace = 4,
                playerName = "Nick_Name",
                playerLevel = 24,
                playerRewardOrServer = "ARKHANGELSK"
            ),
            ChristmasTreeTopListItemUi(
                playerPlace = 5,
                playerName = "Nick_Name",
                playerLevel = 22,
                playerRewardOrServer = "Уникальный\nавтомобиль"
            ),
            ChristmasTreeTopListItemUi(
                playerPlace = 6,
                playerName = "Nick_Name",
                playerLevel = 21,
                playerRewardOrServer = "Уникальный\nавтомобиль"
            )
        ),
        titleText = stringResource(id = R.string.christmas_tree_top_list_top_in_level_in_game).htmlTextToAnnotatedString(),
        rewardOrServerText = stringResource(id = R.string.common_prize),
        isPlayerInTopList = false,
        onBackClick = {}
    )
}
