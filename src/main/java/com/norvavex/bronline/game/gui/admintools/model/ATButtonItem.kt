package com.norvavex.bronline.game.gui.admintools.model

import androidx.annotation.DrawableRes

/** A button of the admin panel's command row: its label and/or icon, and what it does. */
data class ATButtonItem(
    val buttonText: String? = null,
    @DrawableRes val buttonIcon: Int? = null,
    val buttonAction: () -> Unit,
)
