/*
 * Keeps a single empty composable lambda, created once under a fixed key and shared by each use;
 * it draws nothing.
 */
package com.norvavex.bronline.game.ui.widget.block

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$RowBlockKt` {
    val `lambda$590921124`: @Composable () -> Unit = composableLambdaInstance(
        590921124,
        false
    ) @Composable {
    } as @Composable () -> Unit
}
