/*
 * Holds a composable lambda with an empty body, so invoking it emits no UI.
 */
package com.norvavex.bronline.game.ui.widget.block.cloud

import androidx.compose.runtime.Composable

val CloudArrowBottomBlockLambda: @Composable () -> Unit = { }
