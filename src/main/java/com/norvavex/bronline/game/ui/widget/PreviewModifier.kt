/*
 * Supplies one plain Modifier as a preview parameter, so composable previews can receive it.
 */
package com.norvavex.bronline.game.ui.widget

import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.PreviewParameterProvider

class PreviewModifier : PreviewParameterProvider<Modifier>{
    override val values: Sequence<Modifier>
        get() = listOf(Modifier).asSequence()
}
