package com.norvavex.bronline.game.ui.widget.block

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$ClickAnimateBlockKt` {
    /**
     * Empty content lambda that draws nothing. One shared instance is reused on every call.
     */
    val `lambda$298636134`: @Composable () -> Unit = composableLambdaInstance(
        298636134,
        false
    ) @Composable {
    } as @Composable () -> Unit
}
