/*
 * Lays out the main Christmas tree screen inside a ConstraintLayout supplied by the caller. It
 * places the tree image, title bar, level progress, gifts counter, energy panel, close button and
 * the server/player toggle against the parent edges and against each other. Two flags decide what
 * appears: isChristmasTreePlayer chooses between the player view (info button, bag, upgrades,
 * top-list buttons) and the server view (top-servers list). isInfoVisible adds a dim background
 * and hint blocks and turns off most buttons. All clickable blocks share one isButtonEnabledState,
 * and each click calls one of the caller's callbacks.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension

import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.enum_.SideEnum
import com.norvavex.bronline.game.core.extension.IfFalse
import com.norvavex.bronline.game.core.extension.IfTrue
import com.norvavex.bronline.game.core.extension.dpToPx
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.block.ClickAnimateBlock
import com.norvavex.bronline.game.ui.widget.button.ButtonContentBlock
import com.norvavex.bronline.game.ui.widget.other.GradientSphere

/**
 * Being an extension on ConstraintLayoutScope, this must be called from inside ConstraintLayout
 * content, and it hands that scope on to the helper composables so their refs can be constrained
 * in the same layout. Float margins such as levelTitleRefMarginTop are read as dp values, so
 * passing 40f gives a 40.dp margin.
 */
@Composable
internal fun ConstraintLayoutScope.ChristmasTreeMainConstraintContent(
    isChristmasTreePlayer: Boolean,
    isInfoVisible: Boolean,
    horizontalGradientBrush: Brush,
    christmasTreeImageRes: Int,
    christmasTreeName: AnnotatedString,
    levelTitleRefMarginTop: Float,
    onLevelChristmasTreeClick: () -> Unit,
    shape: RoundedCornerShape,
    infoBrush: Brush,
    isButtonEnabledState: MutableState<Boolean>,
    onInfoClick: () -> Unit,
    buttonContentBrush: Brush,
    bagText: AnnotatedString,
    onBagClick: () -> Unit,
    numberGifts: Int,
    bagQuestionButtonRefEndMargin: Float,
    onGiftsQuestionClick: () -> Unit,
    bagQuestionTextRefBottomMargin: Float,
    bagHintBottomMargin: Float,
    energySpent: Int,
    onTurnBlockingLoadingClick: () -> Unit,
    onCloseClick: () -> Unit,
    onChristmasTreePlayerClick: () -> Unit,
    onChristmasTreeServerClick: () -> Unit,
    christmasTreeLevel: Int,
    upgradeHintEndMargin: Float,
    onCloseHintClick: () -> Unit,
    onTopListPlayerClick: () -> Unit,
    onTopListServerClick: () -> Unit,
    onWantBuyGiftClick: () -> Unit,
    energyScore: Int,
    onBuyUpgradeOneClick: () -> Unit,
    upgradeOneOffsetX: Float,
    updateCost: Int,
    onBuyUpgradeTwoClick: () -> Unit,
    onBuyUpgradeThreeClick: () -> Unit,
    countEnergy: Int,
    topServersList: List<TopServerUi>,
    isUpgradeOneEnable: Boolean,
    isUpgradeTwoEnable: Boolean,
    isUpgradeThreeEnable: Boolean,
    onEnergyInfoClick: () -> Unit,
    isBlockClick: Boolean
) {
    // The references are created in two destructuring calls because the object returned by
    // createRefs() only supports up to sixteen component functions; the second call uses all
    // sixteen.
    val (levelTitleRef, christmasTreeLevelRef, backgroundServerTitle, energyBox, energyHint,
        giftsBox, giftsHint, closeButton, upgradeOneButton, upgradeTwoButton,
        upgradeThreeButton, upgradeHint, topServersListContent) = createRefs()
    val (serverButton, serverButtonHint, playerButton, playerButtonHint, christmasTreeImage,
        bagButtonBackground, bagHint, bagQuestionButton, bagImage, bagTitle,
        bagQuestionText, topListServerButton, topListTitle, topListPlayerButton,
        topListHint, infoButton) = createRefs()

    // The info button appears only in the player view and only while the hints are hidden.
    // Children of a ConstraintLayout draw in composition order, so this button sits below
    // everything composed after it, including the tree image.
    IfTrue(
        condition = isInfoVisible.not() && isChristmasTreePlayer,
        content = {
            ChristmasTreeInfoHint(
                layoutScope = this@ChristmasTreeMainConstraintContent,
                infoButtonRef = infoButton,
                isButtonEnabledState = isButtonEnabledState,
                onInfoClick = onInfoClick,
                brush = infoBrush
            )
        }
    )

    // The tree takes 80% of the parent height and is anchored to the bottom edge. Linking both
    // start and end to the parent centres it horizontally. The _minus12sdp dimension shifts it
    // vertically from that bottom anchor, and Crop lets the image fill its bounds without
    // distortion.
    Image(
        painter = painterResource(christmasTreeImageRes),
        contentDescription = null,
        modifier = Modifier
            .fillMaxHeight(0.8f)
            .offset(y = dimensionResource(R.dimen._minus12sdp))
            .constrainAs(christmasTreeImage) {
                bottom.linkTo(parent.bottom)
                start.linkTo(parent.start)
                end.linkTo(parent.end)
            },
        contentScale = ContentScale.Crop
    )

    // The title bar keeps the default wrap-content width, so linking start and end to the parent
    // centres a bar only as wide as its icon plus the name, not a full-width strip.
    Row(
        modifier = Modifier
            .constrainAs(backgroundServerTitle) {
                start.linkTo(parent.start)
                end.linkTo(parent.end)
                top.linkTo(parent.top)
                height = Dimension.wrapContent
            }
            .background(horizontalGradientBrush)
            .padding(vertical = dimensionResource(R.dimen._2sdp)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.ic_christmas_tree),
            contentDescription = null,
            modifier = Modifier
                .padding(start = dimensionResource(R.dimen._15sdp))
                .width(dimensionResource(R.dimen._18sdp))
                .height(dimensionResource(R.dimen._26sdp))
        )
        Text(
            text = christmasTreeName,
            modifier = Modifier
                .padding(horizontal = dimensionResource(R.dimen._11sdp)),
            style = TypographyStyle.montserratExtraBold14spOr11ssp()
        )
    }

    // The level title is pinned to the top-left corner, with only its top distance coming from the
    // caller.
    Row(
        modifier = Modifier
            .constrainAs(levelTitleRef) {
                top.linkTo(parent.top, margin = levelTitleRefMarginTop.dp)
                start.linkTo(parent.start)
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.christmas_tree_level),
            style = TypographyStyle.montserratBold14spOr11ssp()
        )

        // The tappable level button is added next to the label only in the player view; the server
        // view shows the bare label.
        if (isChristmasTreePlayer) {
            ClickAnimateBlock(
                modifier = Modifier.padding(start = dimensionResource(R.dimen._5sdp)),
                isButtonEnabledState = isButtonEnabledState,
                isBlockButton = true,
                isWithSound = true,
                onClick = { onLevelChristmasTreeClick() },
                content = {
                    ChristmasTreeLevelButtonContent(
                        infoBrush = infoBrush,
                        shape = shape
                    )
                }
            )
        }
    }

    // The dim layer is composed after the tree, title bar and level row, so it covers them.
    // Everything composed later (bag, progress, gifts, close, energy, toggles, hints) draws above
    // it and stays visible during the info mode.
    IfTrue(
        condition = isInfoVisible,
        content = {
            ChristmasTreeInfoBackground()
        }
    )

    // The bag block and its question button exist only in the player view, and they get their own
    // refs and margins so the hint overlay can later anchor to bagButtonBackground.
    IfTrue(
        condition = isChristmasTreePlayer,
        content = {
            ChristmasTreeBagContent(
                layoutScope = this@ChristmasTreeMainConstraintContent,
                bagButtonBackgroundRef = bagButtonBackground,
                isInfoVisible = isInfoVisible,
                isButtonEnabledState = isButtonEnabledState,
                onBagClick = onBagClick,
                bagTitleRef = bagTitle,
                bagImageRef = bagImage,
                bagQuestionButtonRef = bagQuestionButton,
                bagQuestionButtonRefEndMargin = bagQuestionButtonRefEndMargin,
                onGiftsQuestionClick = onGiftsQuestionClick,
                bagQuestionTextRefBottomMargin = bagQuestionTextRefBottomMargin,
                bagQuestionTextRef = bagQuestionText,
                numberGifts = numberGifts,
                buttonContentBrush = infoBrush,
                text = bagText
            )
        }
    )

    // The progress shows the current level and the next one
    ChristmasTreeLevel(
        Modifier
            .fillMaxWidth(0.3f)
            .offset(y = (-8).dp)
            .constrainAs(christmasTreeLevelRef) {
                // The progress hangs under the level title and shares its start edge. The fixed
                // -8.dp offset pulls it up toward the title. It gets the current level and the one
                // after it, so level 3 shows 3 and 4.
                top.linkTo(levelTitleRef.bottom)
                start.linkTo(levelTitleRef.start)
            },
        isChristmasTreePlayer,
        energySpent,
        energyScore,
        christmasTreeLevel,
        christmasTreeLevel + 1,
        isInfoVisible
    )

    Box(
        modifier = Modifier
            .height(dimensionResource(R.dimen._32sdp))
            .constrainAs(giftsBox) {
                // The gifts box sits under the progress, and its right edge lines up with the
                // close button's right edge rather than the parent's, keeping the two visually in
                // one column.
                top.linkTo(christmasTreeLevelRef.bottom)
                end.linkTo(closeButton.end)
            }
    ) {
        // The counter and gift icon are right-aligned inside the box. The question block is
        // composed after this row, so it draws above it at the box's start, over the 11sdp start
        // padding of the counter.
        Row(modifier = Modifier.align(Alignment.CenterEnd)) {
            Box(
                modifier = Modifier
                    .padding(start = dimensionResource(R.dimen._11sdp))
                    .fillMaxHeight()
                    .background(colorResource(R.color.color_252736)),
                contentAlignment = Alignment.Center
            ) {
                // The count is shown as its plain decimal string, so zero reads "0" and no
                // formatting or capping is applied.
                Text(
                    text = numberGifts.toString(),
                    modifier = Modifier
                        .padding(
                            start = dimensionResource(R.dimen._16sdp),
                            end = dimensionResource(R.dimen._6sdp)
                        )
                        .align(Alignment.Center),
                    textAlign = TextAlign.Center,
                    style = TypographyStyle.montserratBold20spOr15ssp(textAlign = TextAlign.Center)
                )
            }
            Image(
                painter = painterResource(R.drawable.ic_gift_green_small),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxHeight()
                    .width(dimensionResource(R.dimen._23sdp))
                    .background(buttonContentBrush)
                    .padding(
                        vertical = dimensionResource(R.dimen._8sdp),
                        horizontal = dimensionResource(R.dimen._3sdp)
                    )
            )
        }
        // This question block is turned off while the hints are shown, but it stays on screen.
        ClickAnimateBlock(
            modifier = Modifier.align(Alignment.CenterStart),
            isEnabled = isInfoVisible.not(),
            isButtonEnabledState = isButtonEnabledState,
            isBlockButton = true,
            onClick = { onWantBuyGiftClick() },
            content = {
                ChristmasTreeQuestionIcon(brush = infoBrush)
            }
        )
    }

    ClickAnimateBlock(
        modifier = Modifier
            .constrainAs(closeButton) {
                // The close button is anchored to the parent's top-right corner.
                // TransformOrigin(1f, 0f) is the fraction for that same top-right corner.
                top.linkTo(parent.top)
                end.linkTo(parent.end)
            },
        isButtonEnabledState = isButtonEnabledState,
        transformOrigin = TransformOrigin(1f, 0f),
        onClick = {
            if (isInfoVisible) {
                onCloseHintClick()
            } else {
                onCloseClick()
            }
        },
        content = {
            ChristmasTreeCloseIcon()
        }
    )

    // The energy panel has a fixed size of 26 by 110 sdp at the bottom-right. The clip after
    // constrainAs cuts any content drawn outside those bounds, which matters for the glow below.
    Box(
        modifier = Modifier
            .height(dimensionResource(R.dimen._26sdp))
            .width(dimensionResource(R.dimen._110sdp))
            .constrainAs(energyBox) {
                bottom.linkTo(parent.bottom)
                end.linkTo(parent.end)
            }
            .clip(RectangleShape)
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The glow is squashed to half height and offset down by the panel's full 26sdp
            // height, putting most of it below the panel. The outer clip then hides that part,
            // leaving only the edge that falls back inside. Its 50sdp radius is converted to
            // pixels because GradientSphere takes radius as a pixel value.
            GradientSphere(
                modifier = Modifier
                    .height(dimensionResource(R.dimen._26sdp))
                    .width(dimensionResource(R.dimen._91sdp))
                    .padding(end = dimensionResource(R.dimen._20sdp))
                    .scale(scaleX = 1f, scaleY = 0.5f)
                    .offset(y = dimensionResource(R.dimen._26sdp)),
                side = SideEnum.BOTTOM_CENTER,
                colorStops = arrayOf(
                    0.4f to colorResource(R.color.color_0CD5E2),
                    1f to Color.Transparent
                ),
                alpha = 1f,
                radius = dimensionResource(R.dimen._50sdp).dpToPx()
            )
            // The row fills 91% of the panel width, about 100 of 110 sdp, and carries the
            // gradient. The question block is aligned to the end over the rest of the width,
            // inside the 16sdp end padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.91f)
                    .background(horizontalGradientBrush)
                    .padding(end = dimensionResource(R.dimen._16sdp)),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_christmas_tree_energy),
                    contentDescription = null,
                    modifier = Modifier.size(dimensionResource(R.dimen._32sdp))
                )
                // The energy count is shown as the raw integer string with no formatting.
                Text(
                    text = countEnergy.toString(),
                    style = TypographyStyle.montserratExtraBoldItalic14spOr11ssp()
                )
            }
            // The energy question block is turned off in the info mode, like the gifts question
            // block.
            ClickAnimateBlock(
                modifier = Modifier
                    .fillMaxHeight()
                    .align(Alignment.CenterEnd),
                isEnabled = isInfoVisible.not(),
                isButtonEnabledState = isButtonEnabledState,
                isBlockButton = true,
                onClick = { onEnergyInfoClick() },
                content = {
                    ChristmasTreeQuestionIcon(brush = infoBrush)
                }
            )
        }
    }

    // The two toggle buttons sit side by side at the bottom-left. The server button is clickable
    // only in the player view, and the player button only in the server view, so the button for
    // the view already shown does nothing. Both are turned off while the hints are visible. The
    // blocking time of 200 and onTurnBlockingLoadingClick are passed straight to
    // ButtonContentBlock.
    ButtonContentBlock(
        modifier = Modifier
            .size(dimensionResource(R.dimen._31sdp))
            .constrainAs(serverButton) {
                bottom.linkTo(parent.bottom)
                start.linkTo(parent.start)
            },
        brush = buttonContentBrush,
        isClickable = isChristmasTreePlayer && isInfoVisible.not(),
        isButtonEnabledState = isButtonEnabledState,
        isBlockButton = true,
        isEnabled = isInfoVisible.not(),
        blockingTime = 200,
        onTurnBlockingLoadingClick = onTurnBlockingLoadingClick,
        onClick = { onChristmasTreeServerClick() },
        content = {
            ChristmasTreeServerIcon()
        }
    )

    ButtonContentBlock(
        modifier = Modifier
            .size(dimensionResource(R.dimen._31sdp))
            .constrainAs(playerButton) {
                bottom.linkTo(parent.bottom)
                // Linking start to serverButton.end places the player button directly to the right
                // of the server button with no gap.
                start.linkTo(serverButton.end)
            },
        brush = buttonContentBrush,
        isClickable = isChristmasTreePlayer.not() && isInfoVisible.not(),
        isButtonEnabledState = isButtonEnabledState,
        isBlockButton = true,
        isEnabled = isInfoVisible.not(),
        blockingTime = 200,
        onTurnBlockingLoadingClick = onTurnBlockingLoadingClick,
        onClick = { onChristmasTreePlayerClick() },
        content = {
            ChristmasTreePlayerIcon()
        }
    )

    // The upgrade buttons exist only in the player view, and this is the only child that receives
    // isBlockClick.
    IfTrue(
        condition = isChristmasTreePlayer,
        content = {
            ChristmasTreeUpgradesContent(
                isInfoVisible = isInfoVisible,
                layoutScope = this@ChristmasTreeMainConstraintContent,
                upgradeThreeButtonRef = upgradeThreeButton,
                isUpgradeThreeEnable = isUpgradeThreeEnable,
                isBlockClick = isBlockClick,
                isButtonEnabledState = isButtonEnabledState,
                onTurnBlockingLoadingClick = onTurnBlockingLoadingClick,
                onBuyUpgradeThreeClick = onBuyUpgradeThreeClick,
                upgradeOneButtonRef = upgradeOneButton,
                isUpgradeOneEnable = isUpgradeOneEnable,
                onBuyUpgradeOneClick = onBuyUpgradeOneClick,
                upgradeTwoButtonRef = upgradeTwoButton,
                upgradeOneOffsetX = upgradeOneOffsetX,
                isUpgradeTwoEnable = isUpgradeTwoEnable,
                onBuyUpgradeTwoClick = onBuyUpgradeTwoClick,
                updateCost = updateCost,
                upgradeHintRef = upgradeHint,
                upgradeHintEndMargin = upgradeHintEndMargin
            )
        }
    )

    // The top-list buttons are shown only in the player view. The IfFalse below covers the
    // opposite case, so exactly one of these two blocks is composed.
    IfTrue(
        condition = isChristmasTreePlayer,
        content = {
            ChristmasTreeTopListButtons(
                layoutScope = this@ChristmasTreeMainConstraintContent,
                topListServerButtonRef = topListServerButton,
                isInfoVisible = isInfoVisible,
                buttonContentBrush = buttonContentBrush,
                isButtonEnabledState = isButtonEnabledState,
                onTopListServerClick = onTopListServerClick,
                topListPlayerButtonRef = topListPlayerButton,
                onTopListPlayerClick = onTopListPlayerClick,
                topListTitleRef = topListTitle
            )
        }
    )

    // The server view replaces the upgrades and top-list buttons with the list of top servers.
    IfFalse(
        condition = isChristmasTreePlayer,
        content = {
            ChristmasTreeTopServersList(
                layoutScope = this@ChristmasTreeMainConstraintContent,
                topServersListRef = topServersListContent,
                topServersList = topServersList
            )
        }
    )

    // The hints are composed last so they draw above every other child. Each hint gets its own ref
    // plus the ref of the element it labels, and bagHintBottomMargin is used only here.
    IfTrue(
        condition = isInfoVisible,
        content = {
            ChristmasTreeHintsContent(
                layoutScope = this@ChristmasTreeMainConstraintContent,
                energyHintRef = energyHint,
                energyBoxRef = energyBox,
                serverButtonHintRef = serverButtonHint,
                serverButtonRef = serverButton,
                playerButtonHintRef = playerButtonHint,
                playerButtonRef = playerButton,
                topListHintRef = topListHint,
                topListPlayerButtonRef = topListPlayerButton,
                bagHintRef = bagHint,
                bagButtonBackgroundRef = bagButtonBackground,
                bagHintBottomMargin = bagHintBottomMargin,
                giftsHintRef = giftsHint,
                giftsBoxRef = giftsBox
            )
        }
    )
}
