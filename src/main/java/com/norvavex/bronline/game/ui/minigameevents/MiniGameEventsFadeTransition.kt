/*
 * Supplies a Boolean-keyed AnimatedContent transition in which the new content fades in while the
 * old content fades out.
 */
package com.norvavex.bronline.game.ui.minigameevents

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

internal object MiniGameEventsFadeTransition : (AnimatedContentTransitionScope<Boolean>) -> ContentTransform {

    /**
     * The scope and its initial and target states are ignored, so both directions get the same
     * cross-fade.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Boolean>): ContentTransform =
        fadeIn() togetherWith fadeOut()

}
