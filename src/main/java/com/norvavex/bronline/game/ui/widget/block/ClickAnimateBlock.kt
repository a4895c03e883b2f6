/*
 * Wraps content in a Box that scales down while pressed and runs click callbacks. An optional
 * shared flag pauses all of a screen's buttons briefly after a block button's click. Press state
 * comes from a remembered interaction source, and the scale animates between 1 and PRESSED_SCALE
 * only while the block is active. Aliased parameters are resolved by taking the first non-null
 * state and the first non-null content slot.
 */
package com.norvavex.bronline.game.ui.widget.block

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Scale while held: a 100 dp block draws at 90 dp, shrinking towards transformOrigin.
 */
private const val PRESSED_SCALE = 0.9f
/**
 * How long the shared flag stays false after a block button is clicked.
 */
private const val BLOCK_AFTER_CLICK_MS = 300L

/**
 * A block that shrinks while pressed and reports its clicks. The screens' buttons share one
 * [isButtonEnabledState] (also passed as [buttonBlinkingState] / [buttonEnabledState]): while it is
 * false no button of the screen takes a click; a block button turns it off for the press's short
 * animation, so that two buttons are not hit at once.
 */
@Composable
fun ClickAnimateBlock(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isEnabled: Boolean = true,
    isClickable: Boolean = true,
    isActive: Boolean = true,
    manualStateController: Boolean = false,
    isButtonEnabledState: MutableState<Boolean>? = null,
    buttonBlinkingState: MutableState<Boolean>? = null,
    buttonEnabledState: MutableState<Boolean>? = null,
    isBlockButton: Boolean = false,
    isWithSound: Boolean = false,
    isShurikenEnabled: Boolean = true,
    isControlButtonVisible: Boolean = false,
    onButtonEnabledUpdate: () -> Unit = {},
    transformOrigin: TransformOrigin = TransformOrigin.Center,
    onClickListener: () -> Unit = {},
    onClick: () -> Unit = {},
    view: (@Composable () -> Unit)? = null,
    bottomContentCenterContent: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    // This is the first non-null of the three aliases. When all three are null, clicks are never
    // gated and nothing gets blocked.
    val sharedState = isButtonEnabledState ?: buttonBlinkingState ?: buttonEnabledState
    val interaction = remember { MutableInteractionSource() }
    // No indication is drawn, so this press state drives the only visible feedback.
    val pressed by interaction.collectIsPressedAsState()
    val scope = rememberCoroutineScope()
    // A manually controlled block is active only while its owner says so.
    val active = enabled && isEnabled && isClickable && isShurikenEnabled && (!manualStateController || isActive)
    // An inactive block stays at full size even while a finger is on it.
    val scale by animateFloatAsState(if (pressed && active) PRESSED_SCALE else 1f, label = "clickScale")
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                this.transformOrigin = transformOrigin
            }
            .clickable(interactionSource = interaction, indication = null, enabled = active && sharedState?.value != false) {
                if (isBlockButton && sharedState != null) {
                    // The flag is set before the callbacks run. Any tap on a button sharing this
                    // state within 300 ms is refused.
                    sharedState.value = false
                    scope.launch {
                        // finally restores the flag even if the scope is cancelled because the
                        // block leaves the composition. Without it, the screen's buttons would
                        // stay disabled.
                        try {
                            delay(BLOCK_AFTER_CLICK_MS)
                        } finally {
                            sharedState.value = true
                        }
                    }
                }
                // onButtonEnabledUpdate runs only when isControlButtonVisible is set, and it runs
                // before the click callbacks.
                if (isControlButtonVisible) onButtonEnabledUpdate()
                // onClick runs first, then onClickListener. Both default to doing nothing.
                onClick()
                onClickListener()
            }
    ) {
        (view ?: bottomContentCenterContent ?: content)()
    }
}
