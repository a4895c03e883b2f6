/*
 * Builds the content lambda for a calendar prize item's ConstraintLayout: the prize card with its
 * image, the uppercased name, an optional received checkmark, an optional level requirement row, a
 * bottom bar with optional timer icon, and an optional lock icon. Each child is placed by its own
 * constrain-block object, and these link to one another's references, such as the card against the
 * name text or the lock against the bottom bar. ConstraintLayout resolves these links at measure
 * time, so a block may point to a reference whose composable is emitted later in the lambda. Each
 * run records the helpers hash, resets the scope, rebuilds every reference and constraint, then
 * calls onHelpersChanged if the hash changed.
 */
package com.norvavex.bronline.game.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.extension.IfTrue
import com.norvavex.bronline.game.gui.calendar.model.CalendarRewardModel
import com.norvavex.bronline.game.ui.widget.utils.fallbackPainterResource
import java.util.Locale

/**
 * Content of the calendar prize item's ConstraintLayout: the prize card, its title,
 * level requirement, bottom text and the received/lock markers.
 */
@Composable
internal fun ConstraintLayoutScope.CalendarPrizeItemConstraintContent(
    onHelpersChanged: () -> Unit,
    isNeedShowingLottieAnim: Boolean,
    paddingPrizeCard: Dp,
    widthInnerItem: Dp,
    bgBrush: Brush,
    bgShape: RoundedCornerShape,
    borderStroke: BorderStroke,
    prizeItem: CalendarRewardModel,
    heightTopText: Dp,
    titleTextStyle: TextStyle,
    paddingForLvl: Dp,
    heightBottomText: Dp,
    colorOfBgBottomText: Color,
    paddingForLock: Dp,
    prizeImage: MutableState<Any?>,
    textStyleLittle: TextStyle,
    rewardBottomText: String,
    bottomTextStyle: TextStyle
): (@Composable () -> Unit) {
    // The lambda is returned rather than run here, so the caller can pass it as the
    // ConstraintLayout content, and the scope is rebuilt from scratch every time it is invoked.
    return {
        // Remember the helpers hash before the constraints are rebuilt
        val helpersHashCode = this.helpersHashCode
        // Clears the references and helper state left in the scope by the previous pass, so
        // createRefs below starts fresh; the hash read just before is compared at the end of the
        // block to tell whether this rebuild changed the helpers.
        reset()
        // All seven references are created on every pass, even those whose composable may be
        // skipped, such as checkmark, lvlText and lock; a reference that no composable uses simply
        // constrains nothing.
        val (lottie, text, card, checkmark, bottomText, lock, lvlText) = createRefs()

        // Lottie animation (if needed)
        IfTrue(isNeedShowingLottieAnim) {
            // Receives the card reference as well as its own, so the animation's placement can be
            // tied to the prize card.
            CalendarPrizeItemLottieContent(
                lottie = lottie,
                card = card
            )
        }

        // Outer Card
        Card(
            modifier = Modifier
                .constrainAs(ref = card, constrainBlock = CalendarPrizeItemBoundsConstraint(
                    text = text,
                    paddingPrizeCard = paddingPrizeCard,
                    widthInnerItem = widthInnerItem
                ))
                .background(bgBrush, bgShape),
            shape = bgShape,
            colors = CardDefaults.cardColors(
                containerColor = Color.Transparent
            ),
            border = borderStroke
        ) {
            // The MutableState itself is passed instead of its current value, so the card content
            // reads the image through the state.
            CalendarPrizeItemCardContent(
                prizeImage = prizeImage
            )
        }

        // Received Checkmark
        if (prizeItem.isReceived) {
            // Placed against the name text, the card and the bottom bar; the 0.6 size fraction
            // applies inside the space those constraints allow, because constrainAs comes first in
            // the modifier chain.
            Icon(
                painter = fallbackPainterResource(id = R.drawable.ic_check_correct),
                contentDescription = null,
                modifier = Modifier
                    .constrainAs(ref = checkmark, constrainBlock = CalendarPrizeItemReceivedConstraint(
                        text = text,
                        card = card,
                        bottomText = bottomText
                    ))
                    .fillMaxSize(0.6f),
                tint = colorResource(id = R.color.green)
            )
        }

        // Prize name
        Text(
            text = prizeItem.rewardName.uppercase(Locale.ROOT),
            modifier = Modifier
                .constrainAs(ref = text, constrainBlock = CalendarPrizeItemCenterConstraint)
                .background(
                    color = colorResource(id = R.color.total_black),
                    shape = RoundedCornerShape(dimensionResource(id = R.dimen._2wdp))
                )
                .padding(horizontal = dimensionResource(id = R.dimen._2wdp))
                .height(heightTopText)
                .wrapContentHeight(),
            style = titleTextStyle,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // Level requirement text
        if (prizeItem.isNeedToShowLvl && !prizeItem.isReceived) {
            // The row appears only while the level requirement is shown and the prize is not yet
            // received; with isNeedToShowLvl true and isReceived true it is left out and the
            // checkmark above appears instead.
            Row(
                modifier = Modifier.constrainAs(ref = lvlText, constrainBlock = CalendarPrizeItemLvlConstraint(
                    text = text,
                    card = card,
                    paddingForLvl = paddingForLvl
                )),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fills the level value into the string resource, then uppercases it with
                // Locale.ROOT, so the casing does not follow the device locale.
                Text(
                    text = stringResource(id = R.string.common_level_dot_with_value, prizeItem.lvl)
                        .uppercase(Locale.ROOT),
                    style = textStyleLittle,
                )
                // The red cross sits just after the level text, in the same row, at a fixed
                // dimension-resource size.
                Icon(
                    painter = fallbackPainterResource(id = R.drawable.ic_cross),
                    contentDescription = null,
                    modifier = Modifier.size(dimensionResource(id = R.dimen._6wdp)),
                    tint = colorResource(id = R.color.red)
                )
            }
        }

        // Bottom text with optional timer icon
        Row(
            modifier = Modifier
                .constrainAs(bottomText, CalendarPrizeItemBottomConstraint(
                    bodyItemRef = card,
                    heightBottomText = heightBottomText
                ))
                .background(
                    color = colorOfBgBottomText,
                    shape = RoundedCornerShape(dimensionResource(id = R.dimen._2wdp))
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The row's height is fixed to heightBottomText by its constraint block, so the timer
            // icon's 0.6 height fraction works out to 60% of that value, and the icon sits before
            // the text.
            if (prizeItem.isTimer) {
                Icon(
                    painter = fallbackPainterResource(id = R.drawable.ic_timer_red),
                    contentDescription = null,
                    modifier = Modifier.fillMaxHeight(0.6f),
                    tint = colorResource(id = R.color.white)
                )
            }
            // rewardBottomText comes from the caller as a ready string; it is not built from the
            // model here.
            Text(
                text = rewardBottomText,
                style = bottomTextStyle
            )
        }

        // Lock icon if not received or timer active
        if (prizeItem.isNotReceivedOrTimer) {
            // Anchored to the bottom bar with paddingForLock rather than to the card, so it moves
            // with that bar; its size is set before constrainAs in the modifier chain.
            Icon(
                painter = fallbackPainterResource(id = R.drawable.ic_lock_close_fill),
                contentDescription = null,
                modifier = Modifier
                    .size(dimensionResource(id = R.dimen._10wdp))
                    .constrainAs(ref = lock, constrainBlock = CalendarPrizeItemLockConstraint(
                        bottomText = bottomText,
                        paddingForLock = paddingForLock
                    )),
                tint = colorResource(id = R.color.white)
            )
        }

        // Notify if helpers changed
        if (helpersHashCode != this.helpersHashCode) onHelpersChanged()
    }
}
