/*
 * Draws the close button as a ClickAnimateBlock inside the given ConstraintLayout scope.
 * TitleTextCloseConstraints positions it against titleText, and CloseClickAction passes each click
 * on to onCloseClick.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.norvavex.bronline.game.ui.widget.block.ClickAnimateBlock

class CloseButtonContent(
    private val scope: ConstraintLayoutScope,
    private val buttonClose: ConstrainedLayoutReference,
    private val titleText: ConstrainedLayoutReference,
    private val onCloseClick: () -> Unit
) : (Composer?, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer?, changed: Int) {
        // Keyed on titleText, so the constraint object is rebuilt only when that reference
        // changes.
        val constraints = remember(titleText) { TitleTextCloseConstraints(titleText) }
        // Keyed on onCloseClick, so a new callback gives a new wrapper and recompositions
        // otherwise reuse the old one.
        val onClick = remember(onCloseClick) { CloseClickAction(onCloseClick) }
        ClickAnimateBlock(
            modifier = with(scope) { Modifier.constrainAs(buttonClose, constraints) },
            onClick = onClick,
            content = `ComposableSingletons$BrSimBannerGuiKt`.`lambda$58925843`
        )
    }
}
