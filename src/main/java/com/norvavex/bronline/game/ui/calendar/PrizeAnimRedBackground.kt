/*
 * Draws a looping red-gradient Lottie animation behind the body item inside an existing
 * ConstraintLayout. The scope and both references must come from that same layout for the links to
 * resolve.
 */
package com.norvavex.bronline.game.ui.calendar

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.norvavex.bronline.R
import com.norvavex.bronline.game.ui.widget.anim.LottieLoop

private class PrizeAnimRedBackground(
   private val scope: ConstraintLayoutScope,
   private val animRedBgRef: ConstrainedLayoutReference,
   private val bodyItemRef: ConstrainedLayoutReference,
) {

   @Composable
   operator fun invoke() = with(scope) {
      LottieLoop(
         modifier = Modifier
            .constrainAs(animRedBgRef) {
               top.linkTo(bodyItemRef.top)
               start.linkTo(bodyItemRef.start)
               end.linkTo(bodyItemRef.end)
               bottom.linkTo(bodyItemRef.bottom)
            }
            .fillMaxSize()
            .scale(2f, 1f),
         rawRawId = R.raw.anim_bp_red_gradient,
      )
   }
}
