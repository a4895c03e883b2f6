/*
 * Draws a full-screen screen for picking one of several mini-game events: a background bitmap with
 * an optional overlay, a close button and an optional info button, a title, a horizontally
 * scrolling row of game cards, a scroll indicator and a play button. The caller owns all state,
 * including the card list with each item's selected flag, whether a game is chosen, and every
 * resource id; the composable only reports taps back through its callbacks. One carousel scroll
 * state drives both the card row and the indicator beneath it. One interaction source is handed to
 * the info button, the close button and each card. A preview fills the screen with three sample
 * cards.
 */
package com.norvavex.bronline.game.ui.minigameevents

import android.annotation.SuppressLint
import android.graphics.Bitmap
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import coil.compose.AsyncImage
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.extension.IfTrue
import com.norvavex.bronline.game.core.extension.isTrue
import com.norvavex.bronline.game.core.utils.FigmaLargePreview
import com.norvavex.bronline.game.gui.minigameevents.data.MiniGameEventsChooseGameItem
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.block.ClickAnimateBlock
import com.norvavex.bronline.game.ui.widget.scroll.SliderHorizontalScroller
import com.norvavex.bronline.game.ui.widget.scroll.horizontalScroll
import com.norvavex.bronline.game.ui.widget.scroll.rememberCarouselScrollState

/**
 * The lint suppression covers the derivedStateOf below, which is created directly during
 * composition rather than inside remember.
 */
@Deprecated("Старый экран")
@SuppressLint("UnrememberedMutableState")
@Composable
fun MiniGameEventsMain(
    games: List<MiniGameEventsChooseGameItem>,
    background: Bitmap?,
    additionalBg: Bitmap? = null,
    @DrawableRes bgPlayBtn: Int,
    @ColorRes playBtnTextColor: Int,
    isGameSelected: Boolean,
    isInfoBtnVisible: Boolean,
    @StringRes titleText: Int,
    @StringRes btnPlayText: Int,
    gameCardScale: Float,
    bottomGameCardTextStyle: TextStyle,
    titleTextStyle: TextStyle,
    @DimenRes gameCardBottomMargin: Int,
    @DimenRes gameCardTopMargin: Int,
    @DimenRes gameCardTitleTopMargin: Int,
    @DimenRes gameCardWidth: Int,
    isHalloweenEvent: Boolean,
    onSelectItem: (selectedItem: MiniGameEventsChooseGameItem, index: Int) -> Unit,
    onPlayBtnClick: () -> Unit,
    onInfoBtnClick: () -> Unit,
    onCloseBtnClick: () -> Unit
) {
    // Shared by the card row's horizontalScroll and SliderHorizontalScroller, so the indicator
    // reflects the position of that same row.
    val scrollState = rememberCarouselScrollState()
    // A single interaction source is reused for every clickable element here, and the clickables
    // that use it pass indication = null, so taps show no ripple.
    val mutableInteractionSource = remember { MutableInteractionSource() }

    // The card image size is built once and passed to every card: the height is always the 255wdp
    // resource, and the width comes from the caller's gameCardWidth.
    val imageHeight = dimensionResource(R.dimen._255wdp)
    val imageBitmapModifier = Modifier
        .height(imageHeight)
        .width(dimensionResource(gameCardWidth))

    // offset with one argument sets only x, so this shifts the card content 2wdp to the left
    // without changing its measured size.
    val mainPaddingMinus = -dimensionResource(R.dimen._2wdp)
    val mainPadding = dimensionResource(R.dimen._15wdp)
    val mainMargin = Modifier
        .offset(mainPaddingMinus)
        .padding(bottom = mainPadding)
        .fillMaxWidth()

    // Horizontal padding on each side, so two neighbouring cards end up 14wdp apart.
    val gamePadding = dimensionResource(R.dimen._7wdp)
    val gameItemHeight = dimensionResource(R.dimen._240wdp)
    val gameItem = Modifier
        .padding(horizontal = gamePadding)
        .height(gameItemHeight)
    val gameTitle = Modifier.padding(
        top = dimensionResource(gameCardTitleTopMargin)
    )

    // scale comes first in the chain and only changes drawing, not layout. With the preview's
    // 1.15, the card is drawn 15% larger around its centre, while the padding and the 110wdp
    // height are still measured unscaled.
    val gameCardModifier = Modifier
        .scale(gameCardScale)
        .padding(
            top = dimensionResource(gameCardTopMargin),
            bottom = dimensionResource(gameCardBottomMargin)
        )
        .height(dimensionResource(R.dimen._110wdp))

    // The indicator is visible only while a scroll gesture or animation is running on the card
    // row.
    val isScrolling by derivedStateOf {
        scrollState.isScrollInProgress.isTrue()
    }

    // A vertical gradient from opaque white at the top to transparent at the bottom, passed to
    // PlayBtn.
    val alphaGradientBrush = Brush.verticalGradient(
        listOf(colorResource(R.color.white), colorResource(R.color.transparent))
    )

    // Children of Surface overlap in declaration order: the background first, then the optional
    // overlay, then the controls drawn on top.
    Surface(modifier = Modifier.fillMaxSize()) {
        // When background is null, as in the preview, nothing loads and the black backing fills
        // the screen. Crop keeps the aspect ratio and trims the overflow.
        AsyncImage(
            model = background,
            contentDescription = null,
            modifier = Modifier
                .background(Color.Black)
                .fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // The overlay is stretched with FillBounds to cover the screen exactly, so its aspect
        // ratio is not preserved.
        if (additionalBg != null) {
            AsyncImage(
                model = additionalBg,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        }

        Box(
            contentAlignment = Alignment.Center
        ) {

            // This box fills the whole screen so that the info button sits at the top-left corner
            // and the close button at the top-right corner.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart
            ) {

                IfTrue(isInfoBtnVisible) {
                    InfoButton(
                        modifier = Modifier,
                        mutableInteractionSource = mutableInteractionSource,
                        onInfoBtnClick = onInfoBtnClick
                    )
                }

                // The 45wdp tap area is a little larger than the 40wdp icon inside it and is
                // pinned to the top-right corner.
                Box(
                    modifier = Modifier
                        .width(dimensionResource(R.dimen._45wdp))
                        .height(dimensionResource(R.dimen._45wdp))
                        .align(Alignment.TopEnd)
                        .clickable(
                            interactionSource = mutableInteractionSource,
                            indication = null
                        ) {
                            onCloseBtnClick.invoke()
                        },
                    contentAlignment = Alignment.TopEnd
                ) {
                    Image(
                        modifier = Modifier
                            .width(dimensionResource(R.dimen._40wdp))
                            .height(dimensionResource(R.dimen._40wdp)),
                        painter = painterResource(id = R.drawable.ic_exit),
                        contentDescription = null
                    )
                }
            }

            // Declared after the corner-button box, so it draws above that box wherever the two
            // overlap.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The screen title uses a fixed bold 18wsp centred style. The caller's
                // titleTextStyle is not used here; it is passed to each card instead.
                Text(
                    text = stringResource(id = titleText),
                    modifier = Modifier
                        .padding(
                            top = dimensionResource(R.dimen._35wdp),
                            bottom = dimensionResource(R.dimen._5wdp)
                        )
                        .fillMaxWidth(),
                    style = TypographyStyle.montserratBoldCustomSp(
                        R.dimen._18wsp,
                        textAlign = TextAlign.Center
                    )
                )

                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier.padding(
                        start = dimensionResource(R.dimen._35wdp),
                        end = dimensionResource(R.dimen._35wdp),
                        bottom = dimensionResource(R.dimen._10wdp)
                    )
                ) {
                    // Center arrangement centres the cards when they fit in the width; when they
                    // are wider than the space, the row scrolls horizontally instead.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(scrollState),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each card is wrapped in AnimatedContent keyed on its selected flag, so
                        // it cross-fades when the caller supplies an item whose flag has changed.
                        // The content lambda ignores the state argument and renders from the item
                        // itself. The card's list index is what gets reported back through
                        // onSelectItem.
                        games.forEachIndexed { index, it ->
                            AnimatedContent(
                                targetState = it.selected,
                                transitionSpec = { fadeIn() togetherWith fadeOut() },
                                content = { _ ->
                                    itemContent(
                                        gameItem = gameItem,
                                        mutableInteractionSource = mutableInteractionSource,
                                        onSelectItem = onSelectItem,
                                        item = it,
                                        index = index,
                                        imageBitmapModifier = imageBitmapModifier,
                                        mainMargin = mainMargin,
                                        isHalloweenEvent = isHalloweenEvent,
                                        gameTitle = gameTitle,
                                        titleTextStyle = titleTextStyle,
                                        gameCardModifier = gameCardModifier,
                                        bottomGameCardTextStyle = bottomGameCardTextStyle
                                    )
                                }
                            )
                        }
                    }
                }

                // Its 35wdp horizontal padding matches the start and end padding around the card
                // row, so the indicator spans the same width as the cards.
                SliderHorizontalScroller(
                    modifier = Modifier
                        .padding(
                            horizontal = dimensionResource(R.dimen._35wdp)
                        )
                        .height(height = dimensionResource(R.dimen._5wdp))
                        .fillMaxWidth(),
                    scrollBarState = scrollState,
                    isVisible = isScrolling
                )

                Spacer(modifier = Modifier.height(height = dimensionResource(R.dimen._5wdp)))

                // Centres the play button horizontally under the indicator.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The block's active flag follows the caller's isGameSelected, with
                    // manualStateController set to true. Its click listener forwards to
                    // onPlayBtnClick.
                    ClickAnimateBlock(
                        modifier = Modifier,
                        isActive = isGameSelected,
                        manualStateController = true,
                        onClickListener = {
                            onPlayBtnClick.invoke()
                        }
                    ) {
                        // The caller decides the button's look through the drawable and text
                        // colour it passes; the preview uses an inactive background with faded
                        // white text.
                        PlayBtn(
                            bgPlayBtn = bgPlayBtn,
                            alphaGradientBrush = alphaGradientBrush,
                            btnPlayText = btnPlayText,
                            playBtnTextColor = playBtnTextColor
                        )
                    }

                }
            }
        }
    }
}

/**
 * Previews the screen with three sample cards that all have index 3 and share the same hint text.
 * With no background the screen is black, the info button is visible, and no game is selected.
 */
@FigmaLargePreview
@Composable
fun MiniGameEventsMainPreview() {
    // The hint string is read once and reused for all three sample cards.
    val hintText = stringResource(id = R.string.halloween_players_in_queue_without_number)
    MiniGameEventsMain(
        games = listOf(
            MiniGameEventsChooseGameItem(
                index = 3,
                text = stringResource(id = R.string.mini_game_events_ice_fall),
                backgroundRes = R.drawable.ic_mini_game_events_ny_ice_fall,
                hintText = hintText
            ),
            MiniGameEventsChooseGameItem(
                index = 3,
                text = stringResource(id = R.string.mini_game_events_santa_war),
                backgroundRes = R.drawable.ic_mini_game_events_ny_santa_war,
                hintText = hintText
            ),
            MiniGameEventsChooseGameItem(
                index = 3,
                text = stringResource(id = R.string.mini_game_events_snow_race),
                backgroundRes = R.drawable.ic_mini_game_events_ny_snow_race,
                hintText = hintText
            )
        ),
        background = null,
        additionalBg = null,
        bgPlayBtn = R.drawable.bg_button_inactive,
        playBtnTextColor = R.color.white_25,
        isGameSelected = false,
        isInfoBtnVisible = true,
        titleText = R.string.mini_game_events_birthday_title,
        btnPlayText = R.string.common_play,
        gameCardScale = 1.15f,
        bottomGameCardTextStyle = TypographyStyle.montserratRegularCustomSp(R.dimen._12wsp),
        titleTextStyle = TypographyStyle.montserratBoldCustomSp(R.dimen._14wsp),
        gameCardBottomMargin = R.dimen._40wdp,
        gameCardTopMargin = R.dimen._15wdp,
        gameCardTitleTopMargin = R.dimen._25wdp,
        gameCardWidth = R.dimen._230wdp,
        isHalloweenEvent = false,
        onSelectItem = { _, _ ->  },
        onPlayBtnClick = {  },
        onInfoBtnClick = {  },
        onCloseBtnClick = {  }
    )
}
