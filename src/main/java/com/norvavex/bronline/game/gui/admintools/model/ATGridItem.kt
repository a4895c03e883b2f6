/*
 * Admin-tools grid entry with a name and text, each defaulting to String.empty() when omitted.
 */
package com.norvavex.bronline.game.gui.admintools.model

import androidx.compose.runtime.internal.StabilityInferred
import com.norvavex.bronline.game.core.extension.empty

@StabilityInferred(parameters = 1)
data class ATGridItem(
    val name: String = String.empty(),
    val text: String = String.empty()
)
