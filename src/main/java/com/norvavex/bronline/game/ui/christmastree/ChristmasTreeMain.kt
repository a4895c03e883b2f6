/*
 * Lays out the Christmas tree game screen in Compose: a cropped background image with a
 * ConstraintLayout on top that places the tree name, level row, tree image, two top lists, a
 * turn-on button, close and info buttons, three upgrade buttons, an upgrade hint, the energy score
 * and, for a player tree, the gift bag with its help row. ChristmasTreeMain keeps no game data of
 * its own. Every value arrives as a parameter and every click is passed on through a callback
 * lambda, so the caller owns the state and decides what each action does. The top-level constants
 * hold the size fractions and constraint biases that position the pieces relative to the parent.
 * The isBlockClick flag ties several parts together: it disables the three upgrade buttons, is
 * passed to the upgrade hint, and adds the GettingGift overlay above all other content.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import coil.compose.AsyncImage
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.extension.htmlTextToAnnotatedString
import com.norvavex.bronline.game.core.utils.FigmaLargePreview
import com.norvavex.bronline.game.gui.christmastree.model.ChristmasTreeTopListOfServersItem

/**
 * Fractions of the parent size applied through Dimension.percent. For example, on a layout 1000 px
 * tall the tree box gets 0.8 of the height (800 px) and the bag gets 0.28 (280 px).
 */
const val BAG_HEIGHT_PERCENT = 0.28f
const val CHRISTMAS_TREE_HEIGHT_PERCENT = 0.8f
const val GIFT_HEIGHT_PERCENT = 0.22f

const val LOTTIE_WIDTH_PERCENT = 0.6f
const val LOTTIE_HEIGHT_PERCENT = 0.2f
/**
 * Passed to fillMaxWidth on the level row, so the row takes this fraction of the width it is
 * offered.
 */
const val LEVEL_PROGRESS_REF_WIDTH_PERCENT = 0.3f

const val SCORE_ENERGY_ROW_WIDTH_PERCENT = 0.91f
const val COUNT_GIFTS_ONE = 1
const val COUNT_GIFTS_TWO = 2
const val COUNT_GIFTS_THREE = 3
const val COUNT_GIFTS_FOUR = 4
const val OFFSET_Y_FOR_TREE_LEVEL = -8

/**
 * Width fraction shared by both top-list panels, so each one takes 32% of the parent width.
 */
const val MAX_WIDTH_TOP_LIST_PERCENT = 0.32f

/**
 * File-private, so only code in this file can read these gradient values.
 */
private const val GRADIENT_SPHERE_SCALE_X = 1f
private const val GRADIENT_SPHERE_SCALE_Y = 0.5f

private const val GRADIENT_SPHERE_ALPHA = 1f
private const val COLOR_STOPS_START = 0.2f
private const val COLOR_STOPS_END = 1f

const val SCORE_ENERGY_COLOR_STOPS_START = 0.4f
const val SCORE_ENERGY_COLOR_STOPS_END = 1f

const val BAG_TEXT_WIDTH_PERCENT = 0.92f
const val BAG_TEXT_GRADIENT_SCALE_X = 4f
const val BAG_TEXT_GRADIENT_SCALE_Y = 1f

const val BLOCK_CHANGE_CHRISTMAS_TREE_ANIMATION_DURATION = 200

/**
 * Bias values for views linked to both opposite parent edges. A bias of 0 pins the view to the
 * start or top, 1 pins it to the end or bottom, and the default 0.5 centres it. For example, the
 * upgrade buttons sit at 0.35, the default 0.5 and 0.65, which stacks them evenly down the right
 * side of the tree.
 */
const val BTN_INFO_REF_VERTICAL_BIAS = 0.2f
const val BTN_UPGRADE_ONE_REF_VERTICAL_BIAS = 0.35f
const val BTN_UPGRADE_THREE_REF_VERTICAL_BIAS = 0.65f
const val BTN_TOP_LIST_SERVER_REF_HORIZONTAL_BIAS = 0.95f
const val BAG_BLOCK_HINT_REF_HORIZONTAL_BIAS = 0.35f
const val ENERGY_SCORE_REF_HORIZONTAL_BIAS = 0.3f
const val BTN_TOP_LIST_SERVER_REF_VERTICAL_BIAS = 0.75f
const val BTN_TURN_ON_SERVER_CHRISTMAS_TREE_REF_VERTICAL_BIAS = 0.75f
const val BTN_TURN_ON_SERVER_CHRISTMAS_TREE_REF_HORIZONTAL_BIAS = 0.05f

const val BTN_TOP_LIST_PLAYER_REF_VERTICAL_BIAS = 0.9f
const val BTN_TOP_LIST_PLAYER_REF_HORIZONTAL_BIAS = 0.95f
const val BTN_TURN_ON_PLAYER_CHRISTMAS_TREE_REF_VERTICAL_BIAS = 0.9f
const val BTN_TURN_ON_PLAYER_CHRISTMAS_TREE_REF_HORIZONTAL_BIAS = 0.05f

const val CHRISTMAS_TREE_NAME_REF_VERTICAL_BIAS = 0.1f

const val BAG_PIVOT_FRACTION_X = 0.5f
const val BAG_PIVOT_FRACTION_Y = 1f
const val BTN_CLOSE_PIVOT_FRACTION_X = 1f
const val BTN_CLOSE_PIVOT_FRACTION_Y = 0f
const val BTN_INFO_PIVOT_FRACTION_X = 1f
const val BTN_INFO_PIVOT_FRACTION_Y = 0.5f

/**
 * Stateless screen: the three isUpgrade*Enable flags each allow their own buy button only while
 * isBlockClick is false. isInfoVisible both highlights the info button and shows InfoTree.
 * isChristmasTreePlayer picks which turn-on button appears and whether the bag section exists. A
 * null topServersList is drawn as an empty list.
 */
@Composable
internal fun ChristmasTreeMain(
    modifier: Modifier = Modifier,
    isChristmasTreePlayer: Boolean,
    christmasTreeLevel: Int,
    isInfoVisible: Boolean,
    christmasTreeName: AnnotatedString,
    @DrawableRes christmasTreeImageRes: Int,
    countEnergy: Int,
    updateCost: Int,
    energySpent: Int,
    energyScore: Int,
    numberGifts: Int,
    bagText: AnnotatedString,
    isBlockClick: Boolean,
    isUpgradeOneEnable: Boolean,
    isUpgradeTwoEnable: Boolean,
    isUpgradeThreeEnable: Boolean,
    topServersList: List<ChristmasTreeTopListOfServersItem>?,
    onLevelChristmasTreeClick: () -> Unit,
    onWantBuyGiftClick: () -> Unit,
    onCloseClick: () -> Unit,
    onCloseHintClick: () -> Unit,
    onInfoClick: () -> Unit,
    onEnergyInfoClick: () -> Unit,
    onBuyUpgradeOneClick: () -> Unit,
    onBuyUpgradeTwoClick: () -> Unit,
    onBuyUpgradeThreeClick: () -> Unit,
    onChristmasTreeServerClick: () -> Unit,
    onChristmasTreePlayerClick: () -> Unit,
    onGiftsQuestionClick: () -> Unit,
    onBagClick: () -> Unit,
    onTopListPlayerClick: () -> Unit,
    onTopListServerClick: () -> Unit,
    onTurnBlockingLoadingClick: () -> Unit
) {
    // Doubling the resource value gives the horizontal offset applied to the first upgrade button
    // only. The second and third buttons stay aligned to the tree's end edge.
    val bodyContentPadding = dimensionResource(R.dimen._minus58sdp) * 2
    val levelTitleRefMarginTop = dimensionResource(R.dimen._3sdp)
    val bagHintBottomMargin = dimensionResource(R.dimen._10sdp)
    val sparseVerticalLargeGap = dimensionResource(R.dimen._64sdp)
    val bagQuestionButtonRefEndMargin = dimensionResource(R.dimen._8sdp)
    val bagQuestionTextRefBottomMargin = dimensionResource(R.dimen._8sdp)
    // One small-radius shape reused for the upgrade Surfaces, their InfoBtn backgrounds and the
    // bag question row background, so all of them get the same corners.
    val squaredPanelRadius = RoundedCornerShape(dimensionResource(R.dimen._2sdp))

    // The orange gradient marks the info button only while the info panel is open. The grey
    // gradient sits behind the close and upgrade buttons. The horizontal brush fades from a dark
    // colour on the left to transparent on the right.
    val gradientInfo = Brush.verticalGradient(listOf(colorResource(R.color.orange1), colorResource(R.color.orange2)))
    val gradientIcon = Brush.verticalGradient(listOf(colorResource(R.color.color_676B89), colorResource(R.color.color_252736)))
    val horizontalGradientBrush = Brush.horizontalGradient(listOf(colorResource(R.color.black_79), Color.Transparent))

    // Remembered, so it survives recomposition, and it starts as true. The same MutableState
    // object goes to all three InfoBtn calls, so any value written there also gates clicks on the
    // close and info buttons.
    val isButtonEnabledState = remember { mutableStateOf(true) }

    // Surface stacks its content, so the background image emitted first is drawn beneath the
    // ConstraintLayout.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = colorResource(R.color.color_5F9BDC)
    ) {
        // Crop scales the background to cover the whole screen and trims any overflow, so no edge
        // shows the Surface colour on other aspect ratios.
        AsyncImage(
            model = R.drawable.bg_christmas_tree,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        ConstraintLayout(
            modifier = Modifier.fillMaxSize()
        ) {
            // A single createRefs destructuring supports at most 16 components, which is why this
            // first call returns exactly 16 references.
            val (
                christmasTree,
                levelProgress,
                energyScoreRContent,
                isBlockHintContent,
                infoTree,
                closeBtn,
                infoBtn,
                turnOnServerChristmasTree,
                turnOnPlayerChristmasTree,
                bag,
                giftsText,
                questionBtn,
                btnUpgradeOne,
                btnUpgradeTwo,
                btnUpgradeThree,
                columnBtn
            ) = createRefs()
            // A second call supplies the remaining references. Both sets belong to the same
            // ConstraintLayout, so views can link across them.
            val (listServer, nameChristmasTree) = createRefs()

            // Linked to all four parent edges, so the title is centred horizontally. The bias of
            // 0.1 puts 10% of the spare vertical space above it and 90% below.
            Text(
                modifier = Modifier.constrainAs(nameChristmasTree) {
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                    top.linkTo(parent.top)
                    bottom.linkTo(parent.bottom)
                    verticalBias = CHRISTMAS_TREE_NAME_REF_VERTICAL_BIAS
                },
                text = christmasTreeName,
                color = colorResource(R.color.white)
            )

            // The level row hangs under the title with a small top margin. The energy score links
            // to this row's bottom, so moving the row moves the score as well.
            Row(
                modifier = Modifier
                    .fillMaxWidth(LEVEL_PROGRESS_REF_WIDTH_PERCENT)
                    .constrainAs(levelProgress) {
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        top.linkTo(nameChristmasTree.bottom, margin = levelTitleRefMarginTop)
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen._1sdp))
            ) {
                // Only the "+" glyph is clickable. The level number beside it ignores taps.
                Text(
                    modifier = Modifier.clickable(onClick = onLevelChristmasTreeClick),
                    text = "+",
                    color = colorResource(R.color.white)
                )
                Text(
                    text = christmasTreeLevel.toString(),
                    color = colorResource(R.color.white)
                )
            }

            // The box is centred and 80% of the parent height. FillWidth can make the image taller
            // than the box, and clipToBounds cuts off anything that spills past the box. The
            // upgrade buttons align to this box's end edge.
            Box(
                modifier = Modifier
                    .clipToBounds()
                    .constrainAs(christmasTree) {
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        height = Dimension.percent(CHRISTMAS_TREE_HEIGHT_PERCENT)
                    }
            ) {
                Image(
                    painterResource(christmasTreeImageRes),
                    contentDescription = null,
                    modifier = Modifier
                        .wrapContentHeight()
                        .fillMaxWidth(),
                    contentScale = ContentScale.FillWidth
                )
            }

            // Both top-list panels receive the same list. They differ only in vertical position
            // (0.75 against 0.9) and in which click callback they fire.
            TopListOfServers(
                modifier = Modifier.constrainAs(listServer) {
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                    top.linkTo(parent.top)
                    bottom.linkTo(parent.bottom)
                    horizontalBias = BTN_TOP_LIST_SERVER_REF_HORIZONTAL_BIAS
                    verticalBias = BTN_TOP_LIST_SERVER_REF_VERTICAL_BIAS
                    width = Dimension.percent(MAX_WIDTH_TOP_LIST_PERCENT)
                },
                listOfServers = topServersList.orEmpty(),
                onTopListClick = onTopListServerClick
            )

            // The player-list panel uses the columnBtn reference.
            TopListOfServers(
                modifier = Modifier.constrainAs(columnBtn) {
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                    top.linkTo(parent.top)
                    bottom.linkTo(parent.bottom)
                    horizontalBias = BTN_TOP_LIST_PLAYER_REF_HORIZONTAL_BIAS
                    verticalBias = BTN_TOP_LIST_PLAYER_REF_VERTICAL_BIAS
                    width = Dimension.percent(MAX_WIDTH_TOP_LIST_PERCENT)
                },
                listOfServers = topServersList.orEmpty(),
                onTopListClick = onTopListPlayerClick
            )

            // Exactly one turn-on button exists at a time. A player tree gets the server-tree
            // button at bias 0.75, and any other tree gets the player-tree button at bias 0.9. The
            // unused reference simply stays unconstrained.
            if (isChristmasTreePlayer) {
                TurnOnAndOnTree(
                    modifier = Modifier.constrainAs(turnOnServerChristmasTree) {
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        horizontalBias = BTN_TURN_ON_SERVER_CHRISTMAS_TREE_REF_HORIZONTAL_BIAS
                        verticalBias = BTN_TURN_ON_SERVER_CHRISTMAS_TREE_REF_VERTICAL_BIAS
                    },
                    title = stringResource(R.string.turn_on_server_tree),
                    onClick = onChristmasTreeServerClick
                )
            } else {
                TurnOnAndOnTree(
                    modifier = Modifier.constrainAs(turnOnPlayerChristmasTree) {
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        horizontalBias = BTN_TURN_ON_PLAYER_CHRISTMAS_TREE_REF_HORIZONTAL_BIAS
                        verticalBias = BTN_TURN_ON_PLAYER_CHRISTMAS_TREE_REF_VERTICAL_BIAS
                    },
                    title = stringResource(R.string.turn_on_player_tree),
                    onClick = onChristmasTreePlayerClick
                )
            }

            // Base icon size for the close and info buttons. Corner radii are a fifth of it, and
            // the close button's margins are twice it.
            val bodyContentInfoSize = dimensionResource(R.dimen._14sdp)

            // Modifier order matters here. Clipping comes before background and clickable so the
            // gradient and ripple keep the rounded corners. Padding comes before size, so the tap
            // area is the icon plus padding on each side. For example, a 14-unit icon with 2-unit
            // padding gives an 18-unit square.
            AsyncImage(
                model = R.drawable.ic_close,
                contentDescription = null,
                modifier = Modifier
                    .constrainAs(closeBtn) {
                        top.linkTo(parent.top, margin = bodyContentInfoSize * 2f)
                        end.linkTo(parent.end, margin = bodyContentInfoSize * 2f)
                    }
                    .clip(RoundedCornerShape((bodyContentInfoSize / 5)))
                    .background(gradientIcon, RoundedCornerShape((bodyContentInfoSize / 5)))
                    .clickable(enabled = isButtonEnabledState.value, onClick = onCloseClick)
                    .padding(dimensionResource(R.dimen._2sdp))
                    .size(bodyContentInfoSize)
            )

            // Lined up under the close button by sharing its end edge, and placed at 20% of the
            // height. The gradient background is added through then() only when the info panel is
            // open, and the button stays clipped and clickable either way.
            AsyncImage(
                model = R.drawable.ic_info,
                contentDescription = null,
                modifier = Modifier
                    .constrainAs(infoBtn) {
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        end.linkTo(closeBtn.end)
                        verticalBias = BTN_INFO_REF_VERTICAL_BIAS
                    }
                    .clip(RoundedCornerShape((bodyContentInfoSize / 5)))
                    .then(
                        if (isInfoVisible) Modifier.background(
                            gradientInfo,
                            RoundedCornerShape((bodyContentInfoSize / 5))
                        ) else Modifier
                    )
                    .clickable(enabled = isButtonEnabledState.value, onClick = onInfoClick)
                    .padding(dimensionResource(R.dimen._2sdp))
                    .size(bodyContentInfoSize)
            )

            // The panel is anchored under the info button and end-aligned with it, so it opens
            // directly beneath the button.
            if (isInfoVisible) {
                InfoTree(
                    modifier = Modifier.constrainAs(infoTree) {
                        top.linkTo(infoBtn.bottom)
                        end.linkTo(infoBtn.end)
                    }
                )
            }

            // The Surface is transparent and only supplies the shape, while InfoBtn draws the
            // visible grey background. Clicks run only when the upgrade is enabled and nothing is
            // blocking.
            Surface(
                modifier = Modifier
                    .constrainAs(btnUpgradeOne) {
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        end.linkTo(christmasTree.end)
                        verticalBias = BTN_UPGRADE_ONE_REF_VERTICAL_BIAS
                    }
                    .offset(x = bodyContentPadding),
                shape = squaredPanelRadius,
                color = Color.Transparent
            ) {
                InfoBtn(
                    modifier = Modifier
                        .background(gradientIcon, squaredPanelRadius)
                        .clickable(
                            enabled = isUpgradeOneEnable && !isBlockClick,
                            onClick = onBuyUpgradeOneClick
                        ),
                    title = updateCost.toString(),
                    isEnabledBtn = isButtonEnabledState
                )
            }

            // No bias is set, so this button takes the default 0.5 and sits at mid-height, between
            // the first and third buttons. The upgrade hint centres itself on this button.
            Surface(
                modifier = Modifier
                    .constrainAs(btnUpgradeTwo) {
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        end.linkTo(christmasTree.end)
                    },
                shape = squaredPanelRadius,
                color = Color.Transparent
            ) {
                InfoBtn(
                    modifier = Modifier
                        .background(gradientIcon, squaredPanelRadius)
                        .clickable(
                            enabled = isUpgradeTwoEnable && !isBlockClick,
                            onClick = onBuyUpgradeTwoClick
                        ),
                    title = updateCost.toString(),
                    isEnabledBtn = isButtonEnabledState
                )
            }

            // Placed at 65% of the height, mirroring the first button's 35% around the middle one.
            // All three buttons show the same updateCost.
            Surface(
                modifier = Modifier
                    .constrainAs(btnUpgradeThree) {
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        end.linkTo(christmasTree.end)
                        verticalBias = BTN_UPGRADE_THREE_REF_VERTICAL_BIAS
                    },
                shape = squaredPanelRadius,
                color = Color.Transparent
            ) {
                InfoBtn(
                    modifier = Modifier
                        .background(gradientIcon, squaredPanelRadius)
                        .clickable(
                            enabled = isUpgradeThreeEnable && !isBlockClick,
                            onClick = onBuyUpgradeThreeClick
                        ),
                    title = updateCost.toString(),
                    isEnabledBtn = isButtonEnabledState
                )
            }

            // The hint links its top and bottom to the middle upgrade button, so it stays
            // vertically centred on that button while keeping a large margin from the right edge.
            UpgradeHint(
                modifier = Modifier.constrainAs(isBlockHintContent) {
                    end.linkTo(parent.end, margin = sparseVerticalLargeGap)
                    top.linkTo(btnUpgradeTwo.top)
                    bottom.linkTo(btnUpgradeTwo.bottom)
                },
                isBlockClick = isBlockClick,
                title = stringResource(R.string.text_christmas_tree_block_hint),
                onCloseClick = onCloseHintClick
            )

            // Shows energySpent out of energyScore. The preview, for example, passes 1200 out of
            // 2000. It sits under the level row and is pushed left of centre by the 0.3 bias.
            ScoreEnergy(
                modifier = Modifier.constrainAs(energyScoreRContent) {
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                    top.linkTo(levelProgress.bottom)
                    horizontalBias = ENERGY_SCORE_REF_HORIZONTAL_BIAS
                },
                countScore = energySpent,
                maxScore = energyScore,
                countEnergy = countEnergy,
                onInfoClick = onEnergyInfoClick
            )

            // The bag, its label and the help row exist only for a player tree. The bag fills 28%
            // of the parent height along the bottom edge, and the whole bag area is tappable.
            if (isChristmasTreePlayer) {
                Gifts(
                    modifier = Modifier
                        .constrainAs(bag) {
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                            bottom.linkTo(parent.bottom)
                            height = Dimension.percent(BAG_HEIGHT_PERCENT)
                        }
                        .clickable(onClick = onBagClick),
                    numberGifts = numberGifts
                )

                // The label is centred over the bag and lifted by a margin from the bag's bottom,
                // so it reads on top of the image.
                Text(
                    text = bagText,
                    modifier = Modifier
                        .constrainAs(giftsText) {
                            start.linkTo(bag.start)
                            end.linkTo(bag.end)
                            bottom.linkTo(bag.bottom, margin = bagHintBottomMargin)
                        },
                    textAlign = TextAlign.Center,
                    color = colorResource(R.color.white)
                )

                // The help row sits to the left of the bag by linking its end to the bag's start.
                // Because clickable comes before background and padding, the whole padded row,
                // icon and text together, responds to a tap.
                Row(
                    modifier = Modifier
                        .constrainAs(questionBtn) {
                            end.linkTo(bag.start, margin = bagQuestionButtonRefEndMargin)
                            bottom.linkTo(parent.bottom, margin = bagQuestionTextRefBottomMargin)
                        }
                        .clickable(onClick = onGiftsQuestionClick)
                        .background(horizontalGradientBrush, squaredPanelRadius)
                        .padding(dimensionResource(R.dimen._3sdp)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painterResource(R.drawable.ic_question),
                        modifier = Modifier.size(dimensionResource(R.dimen._32sdp)),
                        contentDescription = null
                    )

                    Text(
                        text = stringResource(R.string.bag_what_is_it_text),
                        modifier = Modifier.padding(start = dimensionResource(R.dimen._1sdp)),
                        color = colorResource(R.color.white)
                    )
                }
            }

            // Emitted last, so the overlay is drawn above every other child. This matches the
            // blocked state, in which the upgrade buttons are disabled.
            if (isBlockClick) {
                GettingGift(onClose = onTurnBlockingLoadingClick, onClick = onWantBuyGiftClick)
            }
        }
    }
}

/**
 * Design-time preview only. It feeds fixed sample values and no-op callbacks.
 */
@FigmaLargePreview
@Composable
fun PreviewChristmasTreeMain() {
    // With isChristmasTreePlayer true, the bag section and the server-tree button appear.
    // isBlockClick false hides the overlay. isUpgradeOneEnable false leaves only the second and
    // third buy buttons clickable.
    ChristmasTreeMain(
        christmasTreeName = stringResource(R.string.christmas_tree_name_for_player).htmlTextToAnnotatedString(),
        christmasTreeImageRes = R.drawable.img_christmas_tree_three,
        energySpent = 1200,
        energyScore = 2000,
        numberGifts = 1000,
        countEnergy = 999999,
        updateCost = 1300,
        isUpgradeTwoEnable = true,
        isUpgradeThreeEnable = true,
        isUpgradeOneEnable = false,
        bagText = stringResource(R.string.christmas_tree_click_to_open).htmlTextToAnnotatedString(),
        isChristmasTreePlayer = true,
        isBlockClick = false,
        isInfoVisible = false,
        christmasTreeLevel = 11,
        topServersList = listOf(
            ChristmasTreeTopListOfServersItem("1", "MAKHACHKALA", "112"),
            ChristmasTreeTopListOfServersItem("2", "MAKHACHKALA", "99"),
            ChristmasTreeTopListOfServersItem("3", "MAKHACHKALA", "79"),
            ChristmasTreeTopListOfServersItem("4", "MAKHACHKALA", "33"),
            ChristmasTreeTopListOfServersItem("5", "MAKHACHKALA", "22"),
            ChristmasTreeTopListOfServersItem("6", "MAKHACHKALA", "20"),
            ChristmasTreeTopListOfServersItem("7", "MAKHACHKALA", "13"),
            ChristmasTreeTopListOfServersItem("8", "MAKHACHKALA", "12"),
            ChristmasTreeTopListOfServersItem("9", "MAKHACHKALA", "1"),
            ChristmasTreeTopListOfServersItem("322", "RED", "0", true)
        ),
        onChristmasTreePlayerClick = {},
        onChristmasTreeServerClick = {},
        onEnergyInfoClick = {},
        onInfoClick = {},
        onLevelChristmasTreeClick = {},
        onCloseClick = {},
        onCloseHintClick = {},
        onBagClick = {},
        onWantBuyGiftClick = {},
        onGiftsQuestionClick = {},
        onTopListPlayerClick = {},
        onTopListServerClick = {},
        onTurnBlockingLoadingClick = {},
        onBuyUpgradeThreeClick = {},
        onBuyUpgradeTwoClick = {},
        onBuyUpgradeOneClick = {}
    )
}
