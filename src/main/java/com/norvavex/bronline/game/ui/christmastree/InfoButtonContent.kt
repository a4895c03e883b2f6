/*
 * Places the info button inside a caller's ConstraintLayout and hands it to ClickAnimateBlock. The
 * reference is positioned by InfoButtonConstrain, and clicks reach the supplied callback through
 * InfoButtonClickAction. Its look comes from InfoButtonIcon, painted with the shared brush. The
 * scope supplies constrainAs, so btnInfoRef should come from that same layout.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TransformOrigin
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.norvavex.bronline.game.ui.widget.block.ClickAnimateBlock

class InfoButtonContent(
    private val scope: ConstraintLayoutScope,
    private val btnInfoRef: ConstrainedLayoutReference,
    private val isButtonEnabledState: MutableState<Boolean>,
    private val onInfoClick: () -> Unit,
    private val infoBrush: Brush
): @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ClickAnimateBlock(
            modifier = with(scope) {
                Modifier.constrainAs(
                    ref = btnInfoRef,
                    constrainBlock = InfoButtonConstrain
                )
            },
            isButtonEnabledState = isButtonEnabledState,
            transformOrigin = TransformOrigin(
                pivotFractionX = 1f,
                pivotFractionY = 0.5f
            ),
            onClick = remember(onInfoClick) {
                // Keyed on onInfoClick, so the same action instance survives recompositions and is
                // rebuilt only when a different callback arrives.
                InfoButtonClickAction(
                    onInfoClick = onInfoClick
                )
            },
            content = InfoButtonIcon(
                infoBrush = infoBrush
            )
        )
    }
}
