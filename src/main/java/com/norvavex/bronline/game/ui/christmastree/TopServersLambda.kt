/*
 * Shows the top servers list inside a ConstraintLayout as a box pinned to the parent's top-start
 * corner. The class acts as a composable lambda that carries the layout scope, the reference to
 * constrain and the list, and passes the list to ChristmasTreeTopServers.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.norvavex.bronline.R
import com.norvavex.bronline.game.gui.christmastree.model.ChristmasTreeTopListOfServersItem

/**
 * Anchors the box to the parent's top and start edges. The top padding in the box's modifier then
 * moves its content down from that edge.
 */
private val topServersConstraints: ConstrainScope.() -> Unit = {
    top.linkTo(parent.top)
    start.linkTo(parent.start)
}

private class TopServersLambda(
    val scope: ConstraintLayoutScope,
    val topServersRef: ConstrainedLayoutReference,
    val topServersList: List<ChristmasTreeTopListOfServersItem>
): @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // constrainAs can only be called within ConstraintLayoutScope, so the stored scope is
        // entered first.
        with(scope) {
            Box(modifier = Modifier
                .padding(top = dimensionResource(id = R.dimen._32sdp))
                .fillMaxWidth(0.32f)
                .constrainAs(topServersRef, constrainBlock = topServersConstraints),
                contentAlignment = Alignment.TopStart
            ) {
                ChristmasTreeTopServers(topServersList = topServersList)
            }
        }
    }
}
