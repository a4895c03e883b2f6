/*
 * Wraps game content in Material 3 with the stock dark colour scheme; typography and shapes keep
 * Material's defaults.
 */
package com.norvavex.bronline.game.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** The game screens' theme: dark colours, the texts styled by [TypographyStyle]. */
@Composable
fun BRTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
