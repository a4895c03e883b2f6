/*
 * Draws a level-progress strip: a pill-shaped track with two star icons centred on its ends, which
 * show the current and next level, plus the current and maximum point counts and a cloud below it
 * with the points still needed. The fill fraction comes from valueOfProgress divided by
 * maxProgress. It is animated with animateFloatAsState and read inside the Canvas draw block.
 * Everything is placed in one ConstraintLayout whose anchor is the track, progressBG. The stars,
 * digits, point labels and cloud are all positioned relative to it or to the left star.
 * isInfoVisible only picks which of two cloud layouts is placed under the track.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.norvavex.bronline.R
import com.norvavex.bronline.game.common.resources.StringResourceCompose
import com.norvavex.bronline.game.core.extension.dpToPx
import com.norvavex.bronline.game.core.extension.empty
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.block.cloud.CloudArrowTopBlock

// Vertical bias of the progress track relative to the left star.
const val PROGRESS_BAR_VERTICAL_BIAS = 0.7f
/**
 * Margin in dp on the bottom link of the current-points label, which lifts it from the track's
 * exact vertical centre.
 */
const val BOTTOM_MARGIN_FOR_POINTS = 2
// Horizontal bias of the level digits inside each star.
const val LEFT_LEVEL_HORIZONTAL_BIAS = 0.43f
/**
 * Gap in dp between each point label and the star beside it.
 */
const val START_END_MARGIN_FOR_POINTS = 7
const val END_MARGIN_FOR_LEVEL = 6

@Composable
fun ChristmasTreeLevel(
    modifier: Modifier = Modifier,
    isChristmasTreePlayer: Boolean,
    valueOfProgress: Int,
    maxProgress: Int,
    startLevel: Int,
    endLevel: Int,
    isInfoVisible: Boolean
) {
    // Shown in the cloud. With the preview's 500 of 2000, this is 1500.
    val pointsLeftToGainLevel = maxProgress - valueOfProgress
    // Float division, so 500 / 2000 gives 0.25 rather than integer 0. The result is not clamped to
    // 0..1. A maxProgress of 0 gives NaN or an infinite value.
    val progress = valueOfProgress.toFloat() / maxProgress
    // Each new target animates from the previously shown value using the standard progress spec.
    // The Canvas reads animatedProgress, so every animation frame triggers a redraw of the fill.
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        label = String.empty(),
        animationSpec = ProgressIndicatorDefaults.ProgressAnimationSpec
    )
    // All three labels pass the negation of isChristmasTreePlayer as isChristmas, so the same
    // formatting choice applies to every number in the strip.
    val valueOfProgressText = StringResourceCompose.getOptionThousand(number = valueOfProgress, isChristmas = !isChristmasTreePlayer)
    val maxProgressText = StringResourceCompose.getOptionThousand(number = maxProgress, isChristmas = !isChristmasTreePlayer)
    val pointsLeftToGainLevelText = StringResourceCompose.getOptionThousand(number = pointsLeftToGainLevel, isChristmas = !isChristmasTreePlayer)
    val trackColor = colorResource(id = R.color.color_252736)
    val thumbColorOne = colorResource(id = R.color.color_FDDF01)
    val thumbColorTwo = colorResource(id = R.color.color_E95201)

    ConstraintLayout(modifier = modifier) {
        // Ten references are destructured here. cloudAnchor is attached in only one of the two
        // isInfoVisible branches.
        val (
            leftStar, startTextShadow, startText, progressValueText, progressBG,
            rightStar, endTextShadow, endText, progressMaxText, cloudAnchor
        ) = createRefs()

        Box(
            modifier = Modifier
                .height(dimensionResource(id = R.dimen._14sdp))
                .fillMaxWidth()
                .constrainAs(progressBG) {
                    // Bias 0.7 puts the track's centre line at 70% of the left star's height, so
                    // it crosses the lower part of the star.
                    centerVerticallyTo(leftStar, PROGRESS_BAR_VERTICAL_BIAS)
                    end.linkTo(parent.end)
                    start.linkTo(parent.start)
                }
                .clip(RectangleShape)
        ) {
            Canvas(modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
            ) {
                // A corner radius of half the height turns both ends into semicircles, giving a
                // pill shape. It is drawn first so the fill is painted over it.
                drawRoundRect(
                    size = this.size,
                    color = trackColor,
                    cornerRadius = CornerRadius(this.size.height / 2, this.size.height / 2)
                )

                // The fill grows from the left edge. For example, a 300 px track at 0.25 gives a
                // 75 px bar with the same rounded ends.
                val progressWidth = animatedProgress * this.size.width
                drawRoundRect(
                    size = Size(progressWidth, this.size.height),
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            thumbColorOne,
                            thumbColorTwo
                        )
                    ),
                    cornerRadius = CornerRadius(this.size.height / 2, this.size.height / 2)
                )
            }
        }

        Image(
            painter = painterResource(R.drawable.ic_rainbow_star),
            contentDescription = null,
            modifier = Modifier
                .size(dimensionResource(id = R.dimen._36sdp))
                .constrainAs(leftStar) {
                    // Linking both start and end to the track's start centres the star on that
                    // edge, so half of it overhangs the track.
                    start.linkTo(progressBG.start)
                    end.linkTo(progressBG.start)
                    top.linkTo(parent.top)
                },
        )
        
        // The level number is drawn twice at the same spot. This ref, named startText, uses a
        // round-joined stroke in a dark colour as an outline. The plain fill copy, named
        // startTextShadow, is declared after it and so is painted on top. unbounded
        // wrapContentSize lets the digits measure past the constraints they are given.
        Text(
            text = "$startLevel",
            modifier = Modifier
                .wrapContentSize(unbounded = true)
                .constrainAs(startText) {
                    // Bias 0.43 shifts the digits slightly left of the star's horizontal centre.
                    centerHorizontallyTo(leftStar, LEFT_LEVEL_HORIZONTAL_BIAS)
                    centerVerticallyTo(leftStar)
                },
            fontStyle = FontStyle.Italic,
            style = TypographyStyle.montserratBold15spOr12ssp(
                textColor = colorResource(id = R.color.color_B83D15),
                textAlign = TextAlign.Center,
                dropShadow = Offset(0f, 0f),
                blurRadius = 0f,
                drawStyle = Stroke(width = dpToPx(dimensionResource(R.dimen._2sdp)), join = StrokeJoin.Round)
            )
        )
        Text(
            text = "$startLevel",
            modifier = Modifier
                .wrapContentSize(unbounded = true)
                .constrainAs(startTextShadow) {
                    centerHorizontallyTo(leftStar, LEFT_LEVEL_HORIZONTAL_BIAS)
                    centerVerticallyTo(leftStar)
                },
            fontStyle = FontStyle.Italic,
            style = TypographyStyle.montserratBold15spOr12ssp(
                textAlign = TextAlign.Center,
                dropShadow = Offset(0f, 0f),
                blurRadius = 0f,
            )
        )

        // This star mirrors the left one, centred on the track's end edge.
        Image(
            painter = painterResource(R.drawable.ic_rainbow_star),
            contentDescription = null,
            modifier = Modifier
                .size(dimensionResource(id = R.dimen._36sdp))
                .constrainAs(rightStar) {
                    start.linkTo(progressBG.end)
                    end.linkTo(progressBG.end)
                    top.linkTo(parent.top)
                },
        )

        // This is the stroked outline copy of the next level's number. It reuses the left star's
        // horizontal bias but does not apply unbounded wrapContentSize.
        Text(
            text = "$endLevel",
            modifier = Modifier.constrainAs(endText) {
                centerHorizontallyTo(rightStar, LEFT_LEVEL_HORIZONTAL_BIAS)
                centerVerticallyTo(rightStar)
            },
            fontStyle = FontStyle.Italic,
            style = TypographyStyle.montserratBold15spOr12ssp(
                textColor = colorResource(id = R.color.color_B83D15),
                textAlign = TextAlign.Center,
                dropShadow = Offset(0f, 0f),
                blurRadius = 0f,
                drawStyle = Stroke(width = dpToPx(dimensionResource(R.dimen._2sdp)), join = StrokeJoin.Round)
            )
        )
        // This fill copy of the next level's number comes after the outline, so it is painted over
        // it.
        Text(
            text = "$endLevel",
            modifier = Modifier.constrainAs(endTextShadow) {
                centerHorizontallyTo(rightStar, LEFT_LEVEL_HORIZONTAL_BIAS)
                centerVerticallyTo(rightStar)
            },
            fontStyle = FontStyle.Italic,
            style = TypographyStyle.montserratBold15spOr12ssp(
                textAlign = TextAlign.Center,
                dropShadow = Offset(0f, 0f),
                blurRadius = 0f,
            )
        )

        // Linking top and bottom to the track centres the label vertically on it. The bottom
        // margin then pulls it up slightly. It starts just past the left star's right edge.
        Text(
            text = valueOfProgressText,
            modifier = Modifier.constrainAs(progressValueText) {
                top.linkTo(progressBG.top)
                bottom.linkTo(progressBG.bottom,BOTTOM_MARGIN_FOR_POINTS.dp)
                start.linkTo(leftStar.end, START_END_MARGIN_FOR_POINTS.dp)
            },
            fontStyle = FontStyle.Italic,
            style = TypographyStyle.montserratBold9spOr7ssp(dropShadow = Offset(0f,1f))
        )
        // This label copies the current-points label's vertical links so both sit on one line. It
        // ends just before the right star.
        Text(
            text = maxProgressText,
            modifier = Modifier.constrainAs(progressMaxText) {
                top.linkTo(progressValueText.top)
                bottom.linkTo(progressValueText.bottom)
                end.linkTo(rightStar.start, START_END_MARGIN_FOR_POINTS.dp)
            },
            fontStyle = FontStyle.Italic,
            style = TypographyStyle.montserratBold9spOr7ssp(dropShadow = Offset(0f,1f))
        )

        // Both branches place the cloud directly under the track, centred on the parent. Only the
        // size and content differ.
        if (isInfoVisible) {

            // This is the wider info cloud. It shows the remaining points as text in a fixed
            // colour, with horizontal padding inside the cloud.
            CloudArrowTopBlock(
                modifier = Modifier
                    .height(dimensionResource(id = R.dimen._36sdp))
                    .width(dimensionResource(id = R.dimen._135sdp))
                    .constrainAs(cloudAnchor) {
                        top.linkTo(progressBG.bottom)
                        centerHorizontallyTo(parent)
                    }
            ) {
                Text(
                    text = pointsLeftToGainLevelText,
                    modifier = Modifier.padding(horizontal = dimensionResource(R.dimen._14sdp)),
                    textAlign = TextAlign.Center,
                    fontStyle = FontStyle.Italic,
                    style = TypographyStyle.montserratBold8spOr6ssp(
                        textColor = Color(0xff51e398),
                    )
                )
            }
        } else {
            // This is the compact cloud, holding an energy icon followed by the remaining points
            // in the default text style.
            CloudArrowTopBlock(
                modifier = Modifier
                    .size(
                        width = dimensionResource(id = R.dimen._54sdp),
                        height = dimensionResource(id = R.dimen._24sdp)
                    )
                    .constrainAs(cloudAnchor) {
                        top.linkTo(progressBG.bottom)
                        centerHorizontallyTo(parent)
                    }
            ) {
                // The icon and number are vertically centred against each other in the row.
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_christmas_tree_energy),
                        contentDescription = null,
                        modifier = Modifier
                            .size(
                                height = dimensionResource(id = R.dimen._16sdp),
                                width = dimensionResource(id = R.dimen._17sdp)
                            )
                            .fillMaxHeight()
                    )
                    Text(
                        text = pointsLeftToGainLevelText,
                        fontStyle = FontStyle.Italic,
                        style = TypographyStyle.montserratBold8spOr6ssp()
                    )
                }
            }
        }

    }
}

/**
 * Preview of the compact cloud at 25% fill: 500 of 2000 points, level 11 to 12, with 1500 points
 * left.
 */
@Preview
@Composable
fun ChristmasTreeLevelPreview() {
    ChristmasTreeLevel(
        modifier = Modifier.padding(horizontal = 24.dp),
        isChristmasTreePlayer = true,
        valueOfProgress = 500,
        maxProgress = 2000,
        startLevel = 11,
        endLevel = 12,
        isInfoVisible = false
    )
}
