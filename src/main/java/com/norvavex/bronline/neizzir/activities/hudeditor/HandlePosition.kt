package com.norvavex.bronline.neizzir.activities.hudeditor

/** Where a resize handle sits on the selected button; CENTER moves the button. */
enum class HandlePosition {
    TOP_LEFT, TOP_CENTER, TOP_RIGHT,
    CENTER_LEFT, CENTER, CENTER_RIGHT,
    BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
}
