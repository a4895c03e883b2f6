/*
 * Draws the gift-bag area of the Christmas-tree screen inside a ConstraintLayout scope that the
 * caller supplies. The caller creates every layout reference, margin, brush and state and passes
 * them in, so Content must run inside that same scope for constrainAs to resolve them. Two
 * ClickAnimateBlock tappables share one blinking state and turn their shuriken effect off while
 * isInfoVisible is true. A stretched gradient shadow sits behind a centered column that shows the
 * gift count and description, and a looping Lottie effect sits over the bag.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.enum_.SideEnum
import com.norvavex.bronline.game.core.extension.dpToPx
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.anim.LottieLoop
import com.norvavex.bronline.game.ui.widget.block.ClickAnimateBlock
import com.norvavex.bronline.game.ui.widget.other.GradientSphere
import java.util.Locale

class ChristmasBagLayout(
    private val constraintLayoutScope: ConstraintLayoutScope,
    private val bagBlockRef: ConstrainedLayoutReference,
    private val isInfoVisible: Boolean,
    private val isButtonEnabledState: MutableState<Boolean>,
    private val onBagClick: () -> Unit,
    private val bagQuestionTextShadowRef: ConstrainedLayoutReference,
    private val bagQuestionTextRef: ConstrainedLayoutReference,
    private val bagQuestionButtonRef: ConstrainedLayoutReference,
    private val bagQuestionButtonRefEndMargin: Float,
    private val onGiftsQuestionClick: () -> Unit,
    private val bagQuestionTextRefBottomMargin: Float,
    private val lottieBagRef: ConstrainedLayoutReference,
    private val numberGifts: Int,
    private val infoBrush: Brush,
    private val bagText: AnnotatedString
) {
    @Composable
    fun Content() {
        // with(constraintLayoutScope) brings constrainAs, parent and the other scope members into
        // reach; without it the Modifier.constrainAs calls below would not compile.
        with(constraintLayoutScope) {
            // The bag itself: BagGiftsContent(numberGifts) builds an object, and the trailing ()
            // calls it to emit the content.
            ClickAnimateBlock(
                modifier = Modifier.constrainAs(
                    ref = bagBlockRef,
                    constrainBlock = BagBlockConstraint
                ),
                isShurikenEnabled = !isInfoVisible,
                buttonBlinkingState = isButtonEnabledState,
                isClickable = true,
                // Bag scales from its bottom-center point
                transformOrigin = TransformOrigin(0.5f, 1f),
                onClick = onBagClick,
                content = { BagGiftsContent(numberGifts)() }
            )

            // Shadow behind the question text: a sphere _46sdp tall, stretched four times wide by
            // scale, fading from black_79 at 20% of its radius to transparent at the edge. scale
            // only transforms drawing, so the constraints still use the unscaled size; radius is
            // converted from dp to px.
            GradientSphere(
                modifier = Modifier
                    .height(dimensionResource(R.dimen._46sdp))
                    .scale(scaleX = 4f, scaleY = 1f)
                    .constrainAs(
                        ref = bagQuestionTextShadowRef,
                        constrainBlock = BagQuestionTextShadowConstraint(bagQuestionTextRef)
                    ),
                side = SideEnum.CENTER,
                colorStop = arrayOf(
                    0.2f to colorResource(R.color.black_79),
                    1f to Color.Transparent
                ),
                scaleX = 1f,
                radius = dimensionResource(R.dimen._40sdp).dpToPx()
            )

            // The question button is placed relative to the text column through
            // bagQuestionTextRef, with bagQuestionButtonRefEndMargin as its end margin. It shares
            // isButtonEnabledState with the bag block, so both read one blinking state.
            ClickAnimateBlock(
                modifier = Modifier.constrainAs(
                    ref = bagQuestionButtonRef,
                    constrainBlock = BagQuestionButtonConstraint(
                        textRef = bagQuestionTextRef,
                        textRefEndMargin = bagQuestionButtonRefEndMargin
                    )
                ),
                isShurikenEnabled = !isInfoVisible,
                buttonBlinkingState = isButtonEnabledState,
                isClickable = true,
                onClick = onGiftsQuestionClick,
                content = { BagInfoContent(infoBrush = infoBrush) }
            )

            // The column is centered horizontally on the parent and sits
            // bagQuestionTextRefBottomMargin above its bottom; the shadow and the question button
            // both anchor to its reference.
            Column(
                modifier = Modifier.constrainAs(
                    ref = bagQuestionTextRef,
                    constrainBlock = {
                        centerHorizontallyTo(parent)
                        bottom.linkTo(parent.bottom, margin = bagQuestionTextRefBottomMargin)
                    }
                ),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen._5sdp)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // numberGifts fills the string's format argument, and Locale.ROOT keeps the
                // uppercasing independent of the device locale, for example for the Turkish dotted
                // i.
                Text(
                    text = stringResource(
                        R.string.christmas_tree_gifts_two_dots,
                        numberGifts
                    ).uppercase(Locale.ROOT),
                    style = TypographyStyle.montserratExtraBold14spOr11ssp()
                )

                Text(
                    text = bagText,
                    style = TypographyStyle.montserratSemiBold10spOr8ssp()
                )
            }

            // The effect is sized to 20% of the available height and 60% of the width before
            // BagLottieConstraint places it, and it loops R.raw.bag_blink_effect.
            LottieLoop(
                modifier = Modifier.fillMaxHeight(0.2f).fillMaxWidth(0.6f).constrainAs(
                    ref = lottieBagRef,
                    constrainBlock = BagLottieConstraint
                ),
                lottieRawId = R.raw.bag_blink_effect
            )
        }
    }
}
