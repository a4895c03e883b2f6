/*
 * Holds one dialog menu entry: its id, a drawable resource id and a button label, all mutable.
 */
package com.norvavex.bronline.game.gui.brDialogMenu

import com.norvavex.bronline.game.core.extension.empty

data class DataDialogMenu(
    var id: Int = 0,
    var imgDrawableButton: Int = 0,
    var nameButton: String = String.empty()
)
