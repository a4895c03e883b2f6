/*
 * Draws an upgrade strip for the Christmas tree screen. The strip is a fixed-size bar with a
 * horizontal gradient and a glow. A square badge holding a holiday-ball icon sits over the bar's
 * start corner. While isUpgradeEnable is true the bar shows an upgrade label, upgradeValue and an
 * energy icon. Otherwise it shows the upgraded label in capitals, and a check mark is added to the
 * badge. The caller's layoutDirection is provided to every child, so start-aligned placement
 * mirrors in right-to-left layouts.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection

import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.enum_.SideEnum
import com.norvavex.bronline.game.core.extension.IfFalse
import com.norvavex.bronline.game.core.extension.dpToPx
import com.norvavex.bronline.game.core.extension.dpToSp
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.other.GradientSphere

/**
 * Full opacity is passed to GradientSphere as alphaValue.
 */
private const val GRADIENT_SPHERE_ALPHA = 1f

/**
 * Fractional colour-stop position of the cyan colour in the sphere's gradient. It pairs with
 * COLOR_STOPS_END, where the colour turns transparent.
 */
private const val COLOR_STOPS_START = 0.3f

private const val COLOR_STOPS_END = 1f

@Composable
fun ChristmasTreeUpgradeButton(
    modifier: Modifier = Modifier,
    layoutDirection: LayoutDirection = LayoutDirection.Ltr,
    upgradeValue: Int,
    isUpgradeEnable: Boolean = true
) {
    // The fill runs from transparent at the start of the gradient to the dark colour at its end.
    // It is rebuilt on each recomposition because colorResource must be read inside composition.
    val backgroundGradient = Brush.horizontalGradient(
        listOf(Color.Transparent, colorResource(R.color.color_252736))
    )

    // Setting LocalLayoutDirection here lets Arrangement.Start and Alignment.TopStart resolve
    // against the requested direction rather than the device's direction.
    CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
        // The bar Row and the badge Box both align to TopStart. The badge is emitted second, so it
        // draws on top of the bar's start end.
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The background is applied before clip. The fill is therefore drawn unclipped,
                // while the sphere drawn inside is cut to the 118 by 24 sdp rectangle.
                Box(
                    modifier = Modifier
                        .width(dimensionResource(R.dimen._118sdp))
                        .height(dimensionResource(R.dimen._24sdp))
                        .background(backgroundGradient)
                        .clip(RectangleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // scaleY 0.5 flattens the sphere into an ellipse. The 26sdp downward offset
                    // puts its centre below the 24sdp-tall bar, so only the upper glow shows
                    // through the clip.
                    GradientSphere(
                        modifier = Modifier
                            .scale(scaleX = 1f, scaleY = 0.5f)
                            .offset(y = dimensionResource(R.dimen._26sdp)),
                        startAlignment = SideEnum.BOTTOM_CENTER,
                        colorStops = arrayOf(
                            COLOR_STOPS_START to colorResource(R.color.color_0CD5E2),
                            COLOR_STOPS_END to Color.Transparent
                        ),
                        alphaValue = GRADIENT_SPHERE_ALPHA,
                        radius = dpToPx(dimensionResource(R.dimen._50sdp))
                    )

                    // Picks the bar's content: the cost row while upgrading is enabled, a single
                    // label once it is not.
                    if (isUpgradeEnable) {
                        // fillMaxSize lets SpaceAround spread the label, the number and the icon
                        // evenly across the whole bar width.
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.SpaceAround,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = stringResource(id = R.string.common_upgrade),
                                style = TypographyStyle.montserratSemiBold10spOr8ssp()
                            )
                            Text(
                                text = upgradeValue.toString(),
                                style = TypographyStyle.montserratExtraBoldItalic18spOr14ssp()
                            )
                            Image(
                                painter = painterResource(id = R.drawable.ic_christmas_tree_energy),
                                contentDescription = null,
                                modifier = Modifier.size(dimensionResource(R.dimen._24sdp))
                            )
                        }
                    } else {
                        // uppercase() uses the default locale, so the casing of translated strings
                        // follows the device language.
                        Text(
                            text = stringResource(id = R.string.common_upgraded).uppercase(),
                            style = TypographyStyle.montserratExtraBold10spOr8ssp()
                        )
                    }
                }
            }

            // The badge is 27 by 30 sdp and holds the block background with the 15 by 20 sdp ball
            // centred on it.
            Box(
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.bg_blue_block),
                    contentDescription = null,
                    modifier = Modifier
                        .width(dimensionResource(R.dimen._27sdp))
                        .height(dimensionResource(R.dimen._30sdp))
                )
                Image(
                    painter = painterResource(id = R.drawable.ic_new_years_ball),
                    contentDescription = null,
                    modifier = Modifier
                        .width(dimensionResource(R.dimen._15sdp))
                        .height(dimensionResource(R.dimen._20sdp))
                )

                // Adds the check mark only in the not-enabled state, matching the upgraded label
                // chosen in the bar.
                isUpgradeEnable.IfFalse {
                    // BottomEnd alignment plus a positive x offset and a negative y offset nudges
                    // the mark right and up from the badge's bottom end corner.
                    Image(
                        painter = painterResource(id = R.drawable.ic_check_mark_light_blue),
                        contentDescription = null,
                        modifier = Modifier
                            .width(dimensionResource(R.dimen._10sdp))
                            .height(dimensionResource(R.dimen._8sdp))
                            .align(Alignment.BottomEnd)
                            .offset(
                                x = dimensionResource(R.dimen._9ssp),
                                y = (-8f).dpToSp()
                            )
                    )
                }
            }
        }
    }
}

@Preview
@Composable
fun PreviewChristmasTreeUpgradeButton() {
    // Uses the defaults of left-to-right layout and enabled upgrading, so the preview shows the
    // cost row with 1500.
    ChristmasTreeUpgradeButton(upgradeValue = 1500)
}
