/*
 * Places six hint clouds inside the caller's ConstraintLayout. Each cloud is bound to its own hint
 * reference and is positioned by a constraint object built from the reference of the control it
 * points at. The class is a no-argument composable function object, so invoke must run during
 * composition, where constraintLayoutScope is the layout being filled. Left, right, bottom and top
 * arrow blocks are used to suit each control's position. All clouds share one text style: centred
 * yellow 10sp text with an 8sp line height, tighter than the font size.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.norvavex.bronline.R
import com.norvavex.bronline.game.ui.widget.block.cloud.CloudArrowBottomBlock
import com.norvavex.bronline.game.ui.widget.block.cloud.CloudArrowLeftBlock
import com.norvavex.bronline.game.ui.widget.block.cloud.CloudArrowRightBlock
import com.norvavex.bronline.game.ui.widget.block.cloud.CloudArrowTopBlock

// Hint clouds, each anchored next to the control it explains.
private class ChristmasTreeCloudArrowsLambda(
    private val constraintLayoutScope: ConstraintLayoutScope,
    private val energyScoreHintRef: ConstrainedLayoutReference,
    private val energyScoreRef: ConstrainedLayoutReference,
    private val btnTurnOnServerChristmasTreeHintRef: ConstrainedLayoutReference,
    private val btnTurnOnServerChristmasTreeRef: ConstrainedLayoutReference,
    private val btnTurnOnPlayerChristmasHintTreeRef: ConstrainedLayoutReference,
    private val btnTurnOnPlayerChristmasTreeRef: ConstrainedLayoutReference,
    private val btnTopListPlayerHintRef: ConstrainedLayoutReference,
    private val btnTopListPlayerRef: ConstrainedLayoutReference,
    private val bagBlockHintRef: ConstrainedLayoutReference,
    private val bagBlockRef: ConstrainedLayoutReference,
    private val bagHintBottomMargin: Dp,
    private val countGiftsHintRef: ConstrainedLayoutReference,
    private val countGiftsRef: ConstrainedLayoutReference
) : Function0<Unit> {
    @Composable
    override fun invoke() {
        // constrainAs is an extension available only inside ConstraintLayoutScope, so the clouds
        // must be emitted within this with block or the calls would not compile.
        with(constraintLayoutScope) {
            // Left-arrow cloud for the energy score; the same size and text setup is repeated for
            // the two tree buttons below.
            CloudArrowLeftBlock(
                modifier = Modifier
                    .height(dimensionResource(id = R.dimen._27sdp))
                    .width(dimensionResource(id = R.dimen._144sdp))
                    .constrainAs(energyScoreHintRef, constrainBlock = remember(energyScoreRef) {
                        // remember keyed on energyScoreRef keeps one constraint object across
                        // recompositions and builds a new one only when that reference changes.
                        EnergyScoreHintConstraint(energyScoreRef)
                    })
            ) {
                // minLines = 3 reserves three lines of height even for a short tip, so the text
                // area keeps the same size whatever the string length; maxLines = 4 stops a long
                // tip from growing past four lines.
                Text(
                    modifier = Modifier
                        .padding(top = dimensionResource(id = R.dimen._28sdp))
                        .width(dimensionResource(id = R.dimen._115sdp)),
                    text = stringResource(id = R.string.christmas_tree_tip_my_gifts),
                    minLines = 3,
                    lineHeight = 8.sp,
                    maxLines = 4,
                    textAlign = TextAlign.Center,
                    color = colorResource(id = R.color.yellow),
                    fontSize = 10.sp
                )
            }

            // Same cloud as the energy hint, attached to the server tree button; only the
            // constraint helper and the string differ.
            CloudArrowLeftBlock(
                modifier = Modifier
                    .height(dimensionResource(id = R.dimen._27sdp))
                    .width(dimensionResource(id = R.dimen._144sdp))
                    .constrainAs(btnTurnOnServerChristmasTreeHintRef, constrainBlock = remember(
                        btnTurnOnServerChristmasTreeRef) {
                        // Keyed on the button reference alone, so the constraint is rebuilt only
                        // when that reference changes.
                        BtnTurnOnServerHintConstraint(btnTurnOnServerChristmasTreeRef)
                    })
            ) {
                Text(
                    modifier = Modifier
                        .padding(top = dimensionResource(id = R.dimen._28sdp))
                        .width(dimensionResource(id = R.dimen._115sdp)),
                    text = stringResource(id = R.string.christmas_tree_tip_turn_on_for_server),
                    minLines = 3,
                    lineHeight = 8.sp,
                    maxLines = 4,
                    textAlign = TextAlign.Center,
                    color = colorResource(id = R.color.yellow),
                    fontSize = 10.sp
                )
            }

            // Player tree hint, using the btnTurnOnPlayerChristmasHintTreeRef name exactly as
            // passed in by the caller.
            CloudArrowLeftBlock(
                modifier = Modifier
                    .height(dimensionResource(id = R.dimen._27sdp))
                    .width(dimensionResource(id = R.dimen._144sdp))
                    .constrainAs(btnTurnOnPlayerChristmasHintTreeRef, constrainBlock = remember(
                        btnTurnOnPlayerChristmasTreeRef) {
                        BtnTurnOnPlayerHintConstraint(btnTurnOnPlayerChristmasTreeRef)
                    })
            ) {
                Text(
                    modifier = Modifier
                        .padding(top = dimensionResource(id = R.dimen._28sdp))
                        .width(dimensionResource(id = R.dimen._115sdp)),
                    text = stringResource(id = R.string.christmas_tree_tip_turn_on_for_player),
                    minLines = 3,
                    lineHeight = 8.sp,
                    maxLines = 4,
                    textAlign = TextAlign.Center,
                    color = colorResource(id = R.color.yellow),
                    fontSize = 10.sp
                )
            }

            // Right-arrow cloud for the top-list button, with the same outer size as the
            // left-arrow clouds.
            CloudArrowRightBlock(
                modifier = Modifier
                    .height(dimensionResource(id = R.dimen._27sdp))
                    .width(dimensionResource(id = R.dimen._144sdp))
                    .constrainAs(btnTopListPlayerHintRef, constrainBlock = remember(btnTopListPlayerRef) {
                        BtnTopListHintConstraint(btnTopListPlayerRef)
                    })
            ) {
                // Text width is _110sdp here instead of the _115sdp used in the other clouds, so
                // this tip wraps a little sooner.
                Text(
                    modifier = Modifier
                        .padding(top = dimensionResource(id = R.dimen._28sdp))
                        .width(dimensionResource(id = R.dimen._110sdp)),
                    text = stringResource(id = R.string.christmas_tree_tip_top_list),
                    minLines = 3,
                    lineHeight = 8.sp,
                    maxLines = 4,
                    textAlign = TextAlign.Center,
                    color = colorResource(id = R.color.yellow),
                    fontSize = 10.sp
                )
            }

            // Bottom-arrow cloud, taller and narrower than the side clouds (_36sdp by _135sdp).
            CloudArrowBottomBlock(
                modifier = Modifier
                    .height(dimensionResource(id = R.dimen._36sdp))
                    .width(dimensionResource(id = R.dimen._135sdp))
                    .constrainAs(bagBlockHintRef, constrainBlock = remember(bagBlockRef, bagHintBottomMargin) {
                        BagBlockHintConstraint(bagBlockRef, bagHintBottomMargin)
                    })
            ) {
                // maxLines is 5 here, one more than the other tips allow, so a longer code-entry
                // tip is not cut at four lines.
                Text(
                    modifier = Modifier
                        .padding(top = dimensionResource(id = R.dimen._28sdp))
                        .width(dimensionResource(id = R.dimen._115sdp)),
                    text = stringResource(id = R.string.tip_input_code_from_the_site),
                    minLines = 3,
                    lineHeight = 8.sp,
                    maxLines = 5,
                    textAlign = TextAlign.Center,
                    color = colorResource(id = R.color.yellow),
                    fontSize = 10.sp
                )
            }

            // Top-arrow cloud for the gift count, the same size as the bag cloud.
            CloudArrowTopBlock(
                modifier = Modifier
                    .height(dimensionResource(id = R.dimen._36sdp))
                    .width(dimensionResource(id = R.dimen._135sdp))
                    .constrainAs(countGiftsHintRef, constrainBlock = remember(countGiftsRef) {
                        CountGiftsHintConstraint(countGiftsRef)
                    })
            ) {
                // Uses bottom padding instead of top padding and sets no width, so the text takes
                // its width from whatever constraints the top-arrow block gives its content; it
                // reserves two lines and allows at most three.
                Text(
                    modifier = Modifier
                        .padding(bottom = dimensionResource(id = R.dimen._15sdp)),
                    text = stringResource(id = R.string.tip_amount_of_gifts),
                    minLines = 2,
                    lineHeight = 8.sp,
                    maxLines = 3,
                    textAlign = TextAlign.Center,
                    color = colorResource(id = R.color.yellow),
                    fontSize = 10.sp
                )
            }
        }
    }
}
