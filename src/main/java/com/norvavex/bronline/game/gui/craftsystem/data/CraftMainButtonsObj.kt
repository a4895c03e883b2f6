/*
 * Pairs a button's drawable resource and title with an int value and a mutable clicked flag.
 */
package com.norvavex.bronline.game.gui.craftsystem.data

import androidx.annotation.DrawableRes

@Deprecated("Старая реализация")
data class CraftMainButtonsObj(
    val buttonIn: Int,
    @DrawableRes val buttonImageRes: Int,
    val title: String, // заголовок
    var isClicked: Boolean = false, // состояние кнопки
)
