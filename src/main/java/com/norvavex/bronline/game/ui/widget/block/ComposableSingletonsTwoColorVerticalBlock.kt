/*
 * Holds two shared composable lambdas, each created once under its own fixed key, which show the
 * literal labels topBlock and bottomBlock as plain text.
 */
package com.norvavex.bronline.game.ui.widget.block

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$TwoColorVerticalBlockKt` {
    /**
     * The second argument, false, is the tracked flag of composableLambdaInstance.
     */
    val `lambda$_341844751`: @Composable () -> Unit = composableLambdaInstance(
        -341844751,
        false
    ) @Composable {
        Text(
            text = "topBlock"
        )
    } as @Composable () -> Unit
    val `lambda$_172700976`: @Composable () -> Unit = composableLambdaInstance(
        -172700976,
        false
    ) @Composable {
        Text(
            text = "bottomBlock"
        )
    } as @Composable () -> Unit
}
