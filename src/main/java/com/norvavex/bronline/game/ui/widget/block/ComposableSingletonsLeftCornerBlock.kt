/*
 * Holds one shared composable lambda with an empty body, built once under a fixed key; invoking it
 * emits no UI.
 */
package com.norvavex.bronline.game.ui.widget.block

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$LeftCornerBlockKt` {
    val `lambda$_156635454`: @Composable () -> Unit = composableLambdaInstance(
        -156635454,
        false
    ) @Composable {
    } as @Composable () -> Unit
}
