package com.norvavex.bronline.game.common

import android.view.View
import android.widget.PopupWindow

/** The popup window of the game screens. */
open class GUIPopupWindow(contentView: View, width: Int, height: Int, focusable: Boolean) :
    PopupWindow(contentView, width, height, focusable)
