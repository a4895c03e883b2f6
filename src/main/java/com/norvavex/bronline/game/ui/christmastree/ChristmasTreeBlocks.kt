/*
 * Builds the pieces of the Christmas tree screen in Compose: info panels, the energy bar, the gift
 * bag, the server top list, the tree switch, hints and the per-level prize cards. Each block draws
 * only what its parameters say, keeps no state of its own, and hands taps back through its
 * callback lambdas. The one shared value, isEnabledBtn, is a MutableState owned by the caller and
 * only read here to choose the opacity. Several blocks place ChristmasTreeHintComposables.lambda1
 * inside a clickable Box wired to a close callback. Dark backgrounds, corner radii and spacing all
 * come from colour and dimension resources.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import com.norvavex.bronline.R
import com.norvavex.bronline.game.gui.christmastree.model.ChristmasTreeTopListOfServersItem
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.other.FakeDialog

// The blocks the tree screen (ChristmasTreeMain and its overlays) is built from.

private const val DISABLED_ALPHA = 0.5f

/** The info panel under the info button: what the screen's parts mean. */
@Composable
internal fun InfoTree(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(colorResource(R.color.black80), RoundedCornerShape(dimensionResource(R.dimen._5sdp)))
            .padding(dimensionResource(R.dimen._5sdp)),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen._3sdp))
    ) {
        // The first two hint lines are plain string resources, while the gift hints come from
        // their own composables; all four stack 3sdp apart.
        Text(text = stringResource(R.string.christmas_tree_hint_level), style = TypographyStyle.montserratMedium9spOr7ssp())
        Text(text = stringResource(R.string.christmas_tree_hint_energy_to_improve), style = TypographyStyle.montserratMedium9spOr7ssp())
        GiftsFromLevelsHintText()
        CountGiftsHintText()
    }
}

/** An upgrade button's face: its price, dimmed while the screen's buttons are off. */
@Composable
internal fun InfoBtn(modifier: Modifier = Modifier, title: String, isEnabledBtn: MutableState<Boolean>) {
    Box(
        modifier = modifier
            .alpha(if (isEnabledBtn.value) 1f else DISABLED_ALPHA)
            .padding(dimensionResource(R.dimen._5sdp)),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.ic_christmas_tree_energy),
                contentDescription = null,
                modifier = Modifier.size(dimensionResource(R.dimen._12sdp))
            )
            // The title is shown exactly as given beside the energy icon, so the caller formats
            // the price.
            Text(text = title, style = TypographyStyle.montserratSemiBold16spOr12ssp())
        }
    }
}

/** The energy bar: [countScore] of [maxScore] spent on this level, and the energy at hand. */
@Composable
internal fun ScoreEnergy(
    modifier: Modifier = Modifier,
    countScore: Int,
    maxScore: Int,
    countEnergy: Int,
    onInfoClick: () -> Unit
) {
    // clickable comes first in the chain, so the whole row, the bar and the energy count included,
    // calls onInfoClick.
    Row(
        modifier = modifier.clickable(onClick = onInfoClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen._3sdp))
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = "$countScore/$maxScore", style = TypographyStyle.montserratMedium9spOr7ssp())
            LinearProgressIndicator(
                progress = { if (maxScore > 0) countScore.toFloat() / maxScore else 0f },
                modifier = Modifier.width(dimensionResource(R.dimen._100sdp))
            )
        }
        Image(
            painter = painterResource(R.drawable.ic_christmas_tree_energy),
            contentDescription = null,
            modifier = Modifier.size(dimensionResource(R.dimen._14sdp))
        )
        Text(text = countEnergy.toString(), style = TypographyStyle.montserratSemiBold16spOr12ssp())
    }
}

/** The bag of gifts with their number. */
@Composable
internal fun Gifts(modifier: Modifier = Modifier, numberGifts: Int) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Image(
            painter = painterResource(R.drawable.ic_gift_box),
            contentDescription = null,
            modifier = Modifier.weight(1f, fill = false).size(dimensionResource(R.dimen._64sdp))
        )
        Text(
            text = stringResource(R.string.christmas_tree_gifts_two_dots, numberGifts),
            style = TypographyStyle.montserratMedium9spOr7ssp()
        )
    }
}

/** The dimmed layer over the screen while it waits for the engine: a tap asks for the gifts. */
@Composable
internal fun GettingGift(onClose: () -> Unit, onClick: () -> Unit) {
    // The outer clickable covers the whole screen, so a tap anywhere outside the corner box calls
    // onClick. The corner box's own clickable takes its taps, and those call onClose instead.
    Box(modifier = Modifier.fillMaxSize().clickable(onClick = onClick)) {
        // DimmedSurface is composed first, so the corner box is drawn on top of it.
        DimmedSurface()
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(dimensionResource(R.dimen._10sdp))
                .clickable(onClick = onClose),
            content = { ChristmasTreeHintComposables.lambda1() }
        )
    }
}

/** A server top list: one row per server, the whole list opens the full top list. */
@Composable
internal fun TopListOfServers(
    modifier: Modifier = Modifier,
    listOfServers: List<ChristmasTreeTopListOfServersItem>,
    onTopListClick: () -> Unit
) {
    Column(
        modifier = modifier
            .clickable(onClick = onTopListClick)
            .background(colorResource(R.color.black80), RoundedCornerShape(dimensionResource(R.dimen._5sdp)))
            .padding(dimensionResource(R.dimen._3sdp))
    ) {
        Text(text = stringResource(R.string.christmas_tree_tip_top_list), style = TypographyStyle.montserratMedium9spOr7ssp())
        // One ChristmasTreeTopServersItem is drawn per entry, in list order; an empty list leaves
        // only the tip text.
        listOfServers.forEach { ChristmasTreeTopServersItem(item = it) }
    }
}

/** The button that switches to the other tree. */
@Composable
internal fun TurnOnAndOnTree(modifier: Modifier = Modifier, title: String, onClick: () -> Unit) {
    Text(
        text = title,
        modifier = modifier
            .clickable(onClick = onClick)
            .background(colorResource(R.color.color_252736), RoundedCornerShape(dimensionResource(R.dimen._5sdp)))
            .padding(dimensionResource(R.dimen._5sdp)),
        style = TypographyStyle.montserratSemiBold16spOr12ssp()
    )
}

/** The hint beside the upgrades while they are blocked. */
@Composable
internal fun UpgradeHint(modifier: Modifier = Modifier, isBlockClick: Boolean, title: String, onCloseClick: () -> Unit) {
    // When clicks are not blocked, the function returns before composing anything, so callers can
    // place it without their own check.
    if (!isBlockClick) return
    Row(
        modifier = modifier
            .background(colorResource(R.color.black80), RoundedCornerShape(dimensionResource(R.dimen._5sdp)))
            .padding(dimensionResource(R.dimen._3sdp)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, style = TypographyStyle.montserratMedium9spOr7ssp())
        // Only the Box around lambda1 reacts to taps and calls onCloseClick; the title text itself
        // is not clickable.
        Box(modifier = Modifier.clickable(onClick = onCloseClick), content = { ChristmasTreeHintComposables.lambda1() })
    }
}

/** A hint over the screen: an image, a title, one or two descriptions and a close button. */
@Composable
fun ChristmasTreeHint(
    title: String,
    firstDescription: AnnotatedString,
    secondDescription: AnnotatedString? = null,
    @DrawableRes imageRes: Int,
    onCloseClick: () -> Unit
) {
    FakeDialog(containerColor = colorResource(R.color.black80)) {
        Column(
            modifier = Modifier.fillMaxWidth(0.5f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen._5sdp))
        ) {
            // align(Alignment.End) overrides the column's centring for this box alone, pinning it
            // to the right edge.
            Box(modifier = Modifier.align(Alignment.End).clickable(onClick = onCloseClick), content = { ChristmasTreeHintComposables.lambda1() })
            Image(painter = painterResource(imageRes), contentDescription = null, modifier = Modifier.size(dimensionResource(R.dimen._40sdp)))
            Text(text = title, style = TypographyStyle.montserratSemiBold16spOr12ssp(textAlign = TextAlign.Center))
            Text(text = firstDescription, style = TypographyStyle.montserratMedium9spOr7ssp(textAlign = TextAlign.Center))
            // A null second description composes no Text, so no extra 5sdp gap is added below the
            // first.
            secondDescription?.let { Text(text = it, style = TypographyStyle.montserratMedium9spOr7ssp(textAlign = TextAlign.Center)) }
        }
    }
}

/** The title plate of an overlay's back button. */
@Composable
internal fun HeaderBlock(@StringRes titleResId: Int) {
    Row(
        modifier = Modifier
            .background(colorResource(R.color.color_252736), RoundedCornerShape(bottomEnd = dimensionResource(R.dimen._10sdp)))
            .padding(dimensionResource(R.dimen._8sdp)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen._5sdp))
    ) {
        Image(painter = painterResource(R.drawable.ic_long_arrow_left), contentDescription = null, modifier = Modifier.size(dimensionResource(R.dimen._14sdp)))
        Text(text = stringResource(titleResId), style = TypographyStyle.montserratSemiBold16spOr12ssp())
    }
}

/**
 * One level's prize card: the level, the prize and the level's progress. The active (next) level
 * also tells the energy still needed; a received prize is marked.
 */
@Composable
internal fun ChristmasTreeLevelPrizesItem(
    level: Int,
    isActive: Boolean,
    ifReceived: Boolean,
    maxEnergyToReceive: Int,
    currentEnergyLeftForLevel: Int,
    progress: Float,
    prize: String
) {
    Column(
        modifier = Modifier
            .padding(horizontal = dimensionResource(R.dimen._5sdp))
            .width(dimensionResource(R.dimen._100sdp))
            .fillMaxHeight(0.6f)
            .background(
                colorResource(if (isActive) R.color.color_676B89 else R.color.color_252736),
                RoundedCornerShape(dimensionResource(R.dimen._5sdp))
            )
            .padding(dimensionResource(R.dimen._5sdp)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen._3sdp))
    ) {
        Text(text = stringResource(R.string.common_level_dot_with_value, level), style = TypographyStyle.montserratSemiBold16spOr12ssp())
        // weight(1f) gives the prize all the height left after the other rows, which pushes the
        // energy line and the bar to the card's bottom.
        Text(text = prize, modifier = Modifier.weight(1f), style = TypographyStyle.montserratMedium9spOr7ssp(textAlign = TextAlign.Center))
        // A received prize swaps the energy text for a check mark, while the progress bar below is
        // still drawn.
        if (ifReceived) {
            Image(painter = painterResource(R.drawable.ic_check_correct), contentDescription = null, modifier = Modifier.size(dimensionResource(R.dimen._14sdp)))
        } else {
            Text(
                text = if (isActive) "$currentEnergyLeftForLevel/$maxEnergyToReceive" else maxEnergyToReceive.toString(),
                style = TypographyStyle.montserratMedium9spOr7ssp()
            )
        }
        // Unlike ScoreEnergy, this bar takes a ready fraction from the caller, so 0.5 fills half
        // the card's width.
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
    }
}
