/*
 * Shows a full-screen season-pass promo banner that fades in once its character bitmaps arrive and
 * offers a buy button and a delayed close button. BlackPassBannerGui is the stateful entry point:
 * it reads the ViewModel's uiState, counts seconds for the close button and turns a sensor stream
 * into a horizontal pixel offset. It then passes plain values and click lambdas to
 * BlackPassBannerContent. BlackPassBannerContent is stateless and places a title, a prize block of
 * four cells, the buy button and two character images in one ConstraintLayout. The preview renders
 * that content with fixed empty data and no ViewModel or sensor.
 */
package com.norvavex.bronline.game.ui.blackPass

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvavex.bronline.R
import com.norvavex.bronline.game.common.resources.StringResourceCompose
import com.norvavex.bronline.game.common.sensormanager.SensorDataManager
import com.norvavex.bronline.game.core.enum_.SideEnum
import com.norvavex.bronline.game.core.extension.dpToPx
import com.norvavex.bronline.game.core.utils.FigmaLargePreview
import com.norvavex.bronline.game.gui.blackPassBanner.BlackPassBannerUiState
import com.norvavex.bronline.game.gui.blackPassBanner.viewModel.BlackPassBannerViewModel
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.button.CloseButtonWithGradient
import com.norvavex.bronline.game.ui.widget.button.MainButtonGradient
import com.norvavex.bronline.game.ui.widget.other.GradientSphere
import com.norvavex.bronline.game.ui.widget.utils.ImageBitmap
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay

/**
 * Used as a raw pixel offset for the subtitle shadow on both axes, unlike the title shadows, which
 * are converted from dp.
 */
const val SHADOW_OFFSET = 2f
/**
 * Passed as gradientAlpha to every GradientSphere behind the prize icons, so all four glows share
 * one opacity.
 */
const val BRUSH_ALPHA = 0.7f
/**
 * Pivot fraction pair with the Y constant below: (1, 0.5) names the right edge at its vertical
 * middle, handed to the close button as its TransformOrigin.
 */
const val BTN_CLOSE_PIVOT_FRACTION_X = 1f
const val BTN_CLOSE_PIVOT_FRACTION_Y = 0.5f
const val SCALE_X_FOR_BG = 1.1f
/**
 * Seconds that must pass before the close button shows. The LaunchedEffect loop bound of 3 has to
 * stay at least this value, or the counter stops short and the button never appears.
 */
const val THREE_SECONDS = 3

/**
 * Stateful wrapper: it owns the ViewModel, timer and sensor collection, so BlackPassBannerContent
 * can be previewed without any of them.
 */
@Composable
fun BlackPassBannerGui() {
    val vm = viewModel<BlackPassBannerViewModel>()
    // Reading .value here makes every new uiState emission recompose this function with fresh
    // bitmaps, car image and prize name.
    val uiState: BlackPassBannerUiState = vm.uiState.collectAsState().value
    // Captured once for the SensorDataManager built in the DisposableEffect below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Survives recomposition but restarts at 0 if this composable leaves and re-enters
    // composition.
    var currentRepeated by remember { mutableIntStateOf(0) }
    // Held as remembered state so sensor writes from the collecting coroutine trigger
    // recomposition with the new offset.
    val offX = remember { mutableFloatStateOf(0f) }
    // Pixel size of _20wdp, the scale that turns each sensor value into a translation. Example: a
    // value of 0.5 with a multiplier of 40 px gives 0.5 * 2 * 40 = 40 px.
    val multiplier = dpToPx(dimensionResource(R.dimen._20wdp))

    // Keyed on the map instance, so a new map from the state rebuilds the derived flag. The banner
    // stays hidden while the map is empty and fades out if it becomes empty again.
    val isVisible by remember(uiState.bitmapMap) {
        derivedStateOf { uiState.bitmapMap.isNotEmpty() }
    }

    // Counts seconds after the first composition; the close button shows once three have passed
    LaunchedEffect(Unit) {
        // The loop starts when this function first composes, not when the banner fades in, so
        // seconds spent waiting for bitmaps also count toward the close button.
        while (currentRepeated < 3) {
            delay(1.seconds)
            currentRepeated++
        }
    }

    // Keyed on Unit, so it runs once per entry into composition. The collector keeps the
    // multiplier and context from that first run.
    DisposableEffect(Unit) {
        val sensorDataManager = SensorDataManager(context)
        // Collection runs in the composition's coroutine scope and is also cancelled explicitly on
        // dispose, so sensor updates stop when the banner leaves.
        val job = scope.launch {
            sensorDataManager.scaleX.collect { value ->
                offX.floatValue = (value * 2) * multiplier
            }
        }
        // Stops the sensor manager first and then the collecting job; both are needed to end the
        // stream and release the coroutine.
        onDispose {
            sensorDataManager.cancel()
            job.cancel()
        }
    }

    // Transparent surface, so only the banner's own drawn parts cover whatever lies beneath it.
    Surface(color = Color.Transparent) {
        // Fades the whole content in when bitmapMap gains entries and out when it is emptied.
        AnimatedVisibility(
            visible = isVisible,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // offX is read here, so each sensor emission recomposes the content with a new offset.
            // The two click lambdas are built from the ViewModel during composition.
            BlackPassBannerContent(
                showBtnClose = currentRepeated >= THREE_SECONDS,
                bitmapMap = uiState.bitmapMap,
                imgSplitDeluxeCar = uiState.imgSplitDeluxeCar,
                offsetX = offX.floatValue,
                nameMainPrize = uiState.nameMainPrize,
                onGetClick = BannerButtonOneClick(vm),
                onCloseClick = BannerButtonZeroClick(vm)
            )
        }
    }
}

/**
 * Stateless layout: everything it shows comes from its parameters or from resources, and the two
 * lambdas are its only outputs.
 */
@Composable
fun BlackPassBannerContent(
    modifier: Modifier = Modifier,
    showBtnClose: Boolean,
    bitmapMap: Map<String, Bitmap>,
    imgSplitDeluxeCar: Bitmap?,
    offsetX: Float,
    nameMainPrize: String,
    onGetClick: () -> Unit,
    onCloseClick: () -> Unit
) {
    // Header background gradient from the season colour to black; its 240wdp radius is converted
    // to pixels because Brush radii are in px.
    val brushRadial = Brush.radialGradient(
        colors = listOf(
            colorResource(R.color.bp_banner_season),
            colorResource(R.color.total_black)
        ),
        radius = dpToPx(dimensionResource(R.dimen._240wdp))
    )

    // Colour pair fed to each GradientSphere, fading from light blue to transparent behind every
    // prize icon.
    val brushForImages = listOf(
        colorResource(R.color.light_blue),
        colorResource(R.color.transparent)
    )
    val topMarginForBtnClose = dimensionResource(R.dimen._33wdp)

    // Half of the 46wdp buy button height; it offsets both the prize block and the title so they
    // line up around that half height.
    val halfHeightButtonGet = dimensionResource(R.dimen._23wdp)
    val heightButtonGet = dimensionResource(R.dimen._46wdp)

    // Fixed height applied to both character images, not only the left one.
    val leftHeight = dimensionResource(R.dimen._458wdp)
    val offsetForPerson = dimensionResource(R.dimen._25wdp)
    val leftWidth = dimensionResource(R.dimen._258wdp)

    // Sphere radius in pixels (40wdp), shared by all four prize cells.
    val brushRadius = dpToPx(dimensionResource(R.dimen._40wdp))


    // Buy-button fill, red to black over a 150wdp radius in pixels.
    val brushRadialButton = Brush.radialGradient(
        colors = listOf(
            colorResource(R.color.red),
            colorResource(R.color.total_black)
        ),
        radius = dpToPx(dimensionResource(R.dimen._150wdp))
    )

    // In this layout, children declared later draw on top: the close button lies under everything,
    // and the character images cover the prizes and button.
    ConstraintLayout(
        modifier = modifier.fillMaxSize()
    ) {
        // Six references; the close-button reference is only used when showBtnClose is true.
        val (seasonText, prizes, buyButton, leftChar, rightChar, closeButton) = createRefs()

        // Hidden until three seconds have elapsed, so the banner cannot be dismissed at once.
        if (showBtnClose) {
            CloseButtonWithGradient(
                modifier = Modifier.constrainAs(closeButton) {
                    // Pinned to the top-end corner, 33wdp down from the top.
                    top.linkTo(parent.top, topMarginForBtnClose)
                    end.linkTo(parent.end)
                },
                imageRes = R.drawable.ic_close_gradient_gray,
                imageScale = TransformOrigin(BTN_CLOSE_PIVOT_FRACTION_X, BTN_CLOSE_PIVOT_FRACTION_Y),
                onButtonClick = { onCloseClick() }
            )
        }

        // Title block: horizontally centred on the prize block rather than the screen, and stacked
        // above it.
        Column(
            modifier = Modifier.constrainAs(seasonText) {
                top.linkTo(parent.top)
                start.linkTo(prizes.start)
                end.linkTo(prizes.end)
                // The negative margin of half the button height lets the title's bottom edge reach
                // past the prize block's top rather than stopping short of it.
                bottom.linkTo(prizes.top, -halfHeightButtonGet)
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Both title texts sit at the same top-start position, so the second draws over the
            // first and the two shadows combine.
            Box(
                modifier = Modifier.padding(top = dimensionResource(R.dimen._15wdp)),
                contentAlignment = Alignment.TopStart
            ) {
                // Lower copy: casts a season-coloured shadow 3wdp to the right and no vertical
                // offset.
                Text(
                    text = stringResource(R.string.banner_season_name).uppercase(),
                    style = TypographyStyle.artegraSansExBlackItalicCustomSp(
                        fontSize = R.dimen._34wsp,
                        shadowColor = colorResource(R.color.bp_banner_season),
                        shadowOffset = Offset(dpToPx(dimensionResource(R.dimen._3wdp)), 0f)
                    ),
                    fontStyle = FontStyle.Italic
                )

                // Upper copy: adds a blurred 2wdp shadow 3wdp downward on top of the coloured one.
                Text(
                    text = stringResource(R.string.banner_season_name).uppercase(),
                    style = TypographyStyle.artegraSansExBlackItalicCustomSp(
                        fontSize = R.dimen._34wsp,
                        shadowOffset = Offset(0f, dpToPx(dimensionResource(R.dimen._3wdp))),
                        shadowRadius = dpToPx(dimensionResource(R.dimen._2wdp))
                    ),
                    fontStyle = FontStyle.Italic
                )
            }

            Text(
                text = StringResourceCompose.bpBannerSubTitle(),
                style = TypographyStyle.artegraSansExBoldCustomSp(
                    fontSize = R.dimen._10wsp,
                    shadowOffset = Offset(SHADOW_OFFSET, SHADOW_OFFSET)
                )
            )
        }

        // Prize block, fixed at 470 by 248wdp: the 47wdp header plus the 201wdp dotted body fill
        // its 248wdp height exactly.
        Column(
            modifier = Modifier
                .height(dimensionResource(R.dimen._248wdp))
                .width(dimensionResource(R.dimen._470wdp))
                .constrainAs(prizes) {
                    // Pushed down by half the button height from the screen top.
                    top.linkTo(parent.top, halfHeightButtonGet)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header strip whose radial brush centres on the strip itself.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(dimensionResource(R.dimen._47wdp))
                    .background(brushRadial),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.banner_new_season),
                    style = TypographyStyle.artegraSansExExtraBoldCustomSp(
                        fontSize = R.dimen._24wsp,
                        alignText = TextAlign.Center
                    )
                )
            }

            // FillBounds stretches the dot pattern to the box. The tint with SrcOver lays
            // translucent black over it to darken the background behind the text.
            Box(
                modifier = Modifier
                    .height(dimensionResource(R.dimen._201wdp))
                    .paint(
                        painter = painterResource(R.drawable.bg_black_pass_dots),
                        contentScale = ContentScale.FillBounds,
                        colorFilter = ColorFilter.tint(
                            color = colorResource(R.color.total_black_70),
                            blendMode = BlendMode.SrcOver
                        )
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        modifier = Modifier.padding(top = dimensionResource(R.dimen._5wdp)),
                        text = StringResourceCompose.bpBannerBuyBlackPassPremium(),
                        style = TypographyStyle.artegraSansExMediumCustomSp(
                            fontSize = R.dimen._10wsp,
                            alignText = TextAlign.Center,
                            lineHeight = dimensionResource(R.dimen._15wsp).value.sp
                        )
                    )

                    Text(
                        modifier = Modifier.padding(top = dimensionResource(R.dimen._10wdp)),
                        text = StringResourceCompose.bpBannerMoreRewardInPremiumDeluxe().uppercase(),
                        style = TypographyStyle.artegraSansExtendedRegularCustomSp(
                            fontSize = R.dimen._12wsp
                        ),
                        maxLines = 1
                    )

                    // Row of four prize cells, each a 61wdp icon box above a caption.
                    Row(
                        modifier = Modifier
                            .padding(top = dimensionResource(R.dimen._8wdp))
                            .height(dimensionResource(R.dimen._94wdp))
                            .width(dimensionResource(R.dimen._470wdp)),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // First cell: static level-up icon and caption.
                        Column(
                            modifier = Modifier
                                .padding(start = dimensionResource(R.dimen._10wdp))
                                .width(dimensionResource(R.dimen._143wdp)),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier.height(dimensionResource(R.dimen._61wdp)),
                                contentAlignment = Alignment.Center
                            ) {
                                // Drawn first inside the Box, so the glow sits behind the icon
                                // declared after it.
                                GradientSphere(
                                    radius = brushRadius,
                                    side = SideEnum.CENTER,
                                    colorsProgressBar = brushForImages,
                                    gradientAlpha = BRUSH_ALPHA
                                )

                                Image(
                                    modifier = Modifier.size(dimensionResource(R.dimen._59wdp)),
                                    painter = painterResource(R.drawable.ic_level_up),
                                    contentDescription = null,
                                )
                            }

                            Text(
                                text = StringResourceCompose.bpBannerTitlePrize1(),
                                style = TypographyStyle.montserratMediumCustomSp(
                                    fontSize = R.dimen._10wsp,
                                    alignText = TextAlign.Center
                                )
                            )
                        }

                        // The offset only moves where this cell is drawn, 9wdp left; it does not
                        // change how the row measures its neighbours.
                        Column(
                            modifier = Modifier
                                .width(dimensionResource(R.dimen._90wdp))
                                .offset(x = -dimensionResource(R.dimen._9wdp)),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier.height(dimensionResource(R.dimen._61wdp)),
                                contentAlignment = Alignment.Center
                            ) {
                                GradientSphere(
                                    radius = brushRadius,
                                    side = SideEnum.CENTER,
                                    colorsProgressBar = brushForImages,
                                    gradientAlpha = BRUSH_ALPHA
                                )

                                Image(
                                    modifier = Modifier.size(dimensionResource(R.dimen._68wdp)),
                                    painter = painterResource(R.drawable.vip_platinum),
                                    contentDescription = null
                                )
                            }

                            Text(
                                text = stringResource(R.string.banner_title_prize_2),
                                style = TypographyStyle.montserratMediumCustomSp(
                                    fontSize = R.dimen._10wsp,
                                    alignText = TextAlign.Center
                                )
                            )
                        }

                        // Main-prize cell: its image and caption come from the ViewModel state,
                        // and it is drawn 10wdp to the right of its measured place.
                        Column(
                            modifier = Modifier
                                .width(dimensionResource(R.dimen._94wdp))
                                .offset(x = dimensionResource(R.dimen._10wdp)),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier.height(dimensionResource(R.dimen._61wdp)),
                                contentAlignment = Alignment.Center
                            ) {
                                GradientSphere(
                                    radius = brushRadius,
                                    side = SideEnum.CENTER,
                                    colorsProgressBar = brushForImages,
                                    gradientAlpha = BRUSH_ALPHA
                                )

                                // The car bitmap may be null, as in the preview; FillWidth scales
                                // it to the 70wdp width within a 42wdp-high box.
                                ImageBitmap(
                                    modifier = Modifier.size(
                                        width = dimensionResource(R.dimen._70wdp),
                                        height = dimensionResource(R.dimen._42wdp)
                                    ),
                                    bitmap = imgSplitDeluxeCar,
                                    contentScale = ContentScale.FillWidth,
                                )
                            }

                            // The caption is the state's prize name, not a string resource, so it
                            // changes with the data.
                            Text(
                                text = nameMainPrize,
                                style = TypographyStyle.montserratMediumCustomSp(
                                    fontSize = R.dimen._10wsp,
                                    alignText = TextAlign.Center
                                )
                            )
                        }

                        // Last cell: static dust icon and caption, with the same 10wdp start
                        // padding and 143wdp width as the first cell.
                        Column(
                            modifier = Modifier
                                .padding(start = dimensionResource(R.dimen._10wdp))
                                .width(dimensionResource(R.dimen._143wdp)),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier.height(dimensionResource(R.dimen._61wdp)),
                                contentAlignment = Alignment.Center
                            ) {
                                GradientSphere(
                                    radius = brushRadius,
                                    side = SideEnum.CENTER,
                                    colorsProgressBar = brushForImages,
                                    gradientAlpha = BRUSH_ALPHA
                                )

                                Image(
                                    modifier = Modifier.size(dimensionResource(R.dimen._59wdp)),
                                    painter = painterResource(R.drawable.ic_dust_res),
                                    contentDescription = null
                                )
                            }

                            Text(
                                text = stringResource(R.string.black_pass_premium_prize_3),
                                style = TypographyStyle.montserratMediumCustomSp(
                                    fontSize = R.dimen._10wsp,
                                    alignText = TextAlign.Center
                                )
                            )
                        }
                    }
                }
            }
        }

        val buttonText = stringResource(R.string.banner_button_show_prices)
        // Declared after the prize block, so it draws over it.
        MainButtonGradient(
            modifier = Modifier
                .constrainAs(buyButton) {
                    // Centred vertically on the prize block and horizontally on the screen, so it
                    // sits across the middle of the prize block.
                    centerVerticallyTo(prizes)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                }
                .height(heightButtonGet)
                .width(dimensionResource(R.dimen._214wdp)),
            text = buttonText.uppercase(),
            textStyle = TypographyStyle.montserratBoldCustomSp(
                fontSize = R.dimen._14wsp
            ),
            brush = brushRadialButton,
            onClick = { onGetClick() }
        )

        // Left character: constrained between the screen start and the prize block's start, with
        // the top aligned to the block.
        Box(
            modifier = Modifier
                .constrainAs(leftChar) {
                    top.linkTo(prizes.top)
                    start.linkTo(parent.start)
                    end.linkTo(prizes.start)
                    // Only the height is fixed, so the width follows the bitmap as scaled by
                    // FillHeight.
                    height = Dimension.value(leftHeight)
                }
                .absoluteOffset(x = -offsetForPerson, y = -offsetForPerson)
                .graphicsLayer(
                    translationX = offsetX
                ),
            contentAlignment = Alignment.TopStart
        ) {
            ImageBitmap(
                bitmap = bitmapMap["img_bp_left_ch.png"],
                contentScale = ContentScale.FillHeight
            )
        }

        // Right character: mirrors the left one between the prize block's end and the screen end,
        // with a fixed 258wdp width.
        Box(
            modifier = Modifier
                .constrainAs(rightChar) {
                    top.linkTo(prizes.top)
                    start.linkTo(prizes.end)
                    end.linkTo(parent.end)
                    height = Dimension.value(leftHeight)
                    width = Dimension.value(leftWidth)
                }
                .absoluteOffset(x = offsetForPerson, y = -offsetForPerson)
                .graphicsLayer(
                    translationX = offsetX
                ),
            contentAlignment = Alignment.TopStart
        ) {
            ImageBitmap(
                bitmap = bitmapMap["img_bp_right_ch.png"],
                contentScale = ContentScale.FillHeight
            )
        }
    }
}

/**
 * Renders the stateless content with an empty map, no car image, a blank prize name and the close
 * button forced visible, with no ViewModel or sensor involved.
 */
@FigmaLargePreview
@Composable
fun BlackPassBannerContentPreview() {
    BlackPassBannerContent(
        bitmapMap = mapOf(),
        imgSplitDeluxeCar = null,
        offsetX = 0f,
        showBtnClose = true,
        nameMainPrize = "",
        onCloseClick = {},
        onGetClick = {}
    )
}
