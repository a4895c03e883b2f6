/*
 * Holds one shared composable lambda with an empty body, built once under a fixed integer key and
 * reused by every reference to it.
 */
package com.norvavex.bronline.game.ui.widget.block

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$ClickNoAnimStopSpamBlockKt` {
    val `lambda$1233630764`: @Composable () -> Unit = composableLambdaInstance(
        1233630764,
        false
    ) @Composable {
    } as @Composable () -> Unit
}
