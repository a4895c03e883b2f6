/*
 * Lays out the server and player top-list buttons, plus a hint beside the server button, inside a
 * ConstraintLayout scope the caller supplies. The caller also owns all three references, so each
 * one must be created once in that scope and passed in. Both buttons share one size, brush and
 * enabled state, so toggling isButtonEnabledState affects them together. isInfoVisible works as a
 * switch: it is passed inverted as the buttons' visibility flag and straight through as the hint's
 * condition. Clicks go through small wrapper objects that only forward to the given callbacks.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.extension.IfTrue
import com.norvavex.bronline.game.ui.widget.button.ButtonContentBlock

/**
 * Composable function for the content of server buttons in the Christmas Tree UI.
 */
@Composable
fun ChristmasTreeServerButtons(
    constraintLayoutScope: ConstraintLayoutScope,
    btnTopListServerRef: ConstrainedLayoutReference,
    isInfoVisible: Boolean,
    buttonContentBrush: Brush,
    isButtonEnabledState: MutableState<Boolean>,
    onTopListServerClick: () -> Unit,
    btnTopListPlayerRef: ConstrainedLayoutReference,
    onTopListPlayerClick: () -> Unit,
    btnTopListServerHintRef: ConstrainedLayoutReference
) {
    // constrainAs is a member of ConstraintLayoutScope, so the modifiers below only resolve inside
    // this with block.
    with(constraintLayoutScope) {
        // The server button is placed by ChristmasTreeServerButtonConstraint at horizontal bias
        // 0.95 and vertical bias 0.75. Those biases keep it near the right edge and above the
        // player button.
        ButtonContentBlock(
            modifier = Modifier
                .size(
                    size = dimensionResource(R.dimen._31sdp),
                )
                .constrainAs(
                    ref = btnTopListServerRef,
                    constrainBlock = ChristmasTreeServerButtonConstraint
                ),
            isButtonVisible = !isInfoVisible,
            buttonBrush = buttonContentBrush,
            isButtonEnabled = isButtonEnabledState,
            isClickable = true,
            onButtonClick = ChristmasTreeServerClick(
                onTopListServerClick = onTopListServerClick
            ),
            buttonIconResourceId = {
                Icon(
                    modifier = Modifier.fillMaxSize(),
                    painter = painterResource(id = R.drawable.ic_top_list_server),
                    tint = Color.Unspecified,
                    contentDescription = null
                )
            }
        )

        // The hint is added only while isInfoVisible is true, and it is constrained against
        // btnTopListServerRef. That reference must therefore be the same one bound to the server
        // button above.
        IfTrue(
            targetValue = isInfoVisible,
            content = {
                ChristmasTreeServerHintContent(
                    constraintLayoutScope = constraintLayoutScope,
                    btnTopListServerHintRef = btnTopListServerHintRef,
                    btnTopListServerRef = btnTopListServerRef
                )
            }
        )

        // The player button uses the same horizontal bias of 0.95 but a vertical bias of 0.90.
        // That places it in the same column, directly below the server button.
        ButtonContentBlock(
            modifier = Modifier
                .size(
                    size = dimensionResource(R.dimen._31sdp)
                )
                .constrainAs(
                    ref = btnTopListPlayerRef,
                    constrainBlock = ChristmasTreePlayerButtonConstraint
                ),
            isButtonVisible = !isInfoVisible,
            buttonBrush = buttonContentBrush,
            isButtonEnabled = isButtonEnabledState,
            isClickable = true,
            onButtonClick = ChristmasTreePlayerClick(
                onTopListPlayerClick = onTopListPlayerClick
            ),
            buttonIconResourceId = {
                Icon(
                    modifier = Modifier.fillMaxSize(),
                    painter = painterResource(id = R.drawable.ic_top_list_player),
                    tint = Color.Unspecified,
                    contentDescription = null
                )
            }
        )
    }
}
