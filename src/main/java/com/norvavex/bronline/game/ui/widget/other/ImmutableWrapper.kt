/*
 * Wraps a value so Compose treats the holder as immutable.
 */
package com.norvavex.bronline.game.ui.widget.other

import androidx.compose.runtime.Immutable

@Immutable
data class ImmutableWrapper<T>(val value: T)
