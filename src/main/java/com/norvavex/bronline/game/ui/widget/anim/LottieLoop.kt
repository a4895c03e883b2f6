/*
 * Wraps a LottieAnimationView in a Compose layout and starts it looping forever when the view is
 * created.
 */
package com.norvavex.bronline.game.ui.widget.anim

import androidx.annotation.RawRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

/** Plays the Lottie animation of [lottieRawId] (also passed as [rawRawId]) in an endless loop. */
@Composable
fun LottieLoop(modifier: Modifier = Modifier, @RawRes rawRawId: Int = 0, @RawRes lottieRawId: Int = rawRawId) {
    // Only a factory is given, with no update. A later change of lottieRawId therefore never
    // reaches a view that is already built.
    AndroidView(modifier = modifier, factory = { context ->
        LottieAnimationView(context).apply {
            setAnimation(lottieRawId)
            repeatCount = LottieDrawable.INFINITE
            playAnimation()
        }
    })
}
