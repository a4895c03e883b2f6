/*
 * Describes one craft category entry and derives its icon colour resources from the selection
 * flag.
 */
package com.norvavex.bronline.game.gui.craft.model

import android.graphics.Bitmap
import androidx.annotation.ColorRes
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.extension.empty

data class CraftCategory(
    val categoryId: Int = 0,
    val categoryName: String = String.empty(),
    val iconCDN: Bitmap? = null,
    val isSelected: Boolean = false,
    val hasUpdates: Boolean = false,
) {

    /**
     * When selected, the icon is blue-black on a white background; otherwise it is white on a
     * transparent one.
     */
    @get:ColorRes
    val iconColor: Int
        get() = if (isSelected) R.color.blue_black else R.color.white

    @get:ColorRes
    val iconBgColor: Int
        get() = if (isSelected) R.color.white else R.color.transparent
}
