/*
 * Placement options for a decoration relative to its block.
 */
package com.norvavex.bronline.game.core.enum_

/** Where a decoration sits on its block. */
enum class SideEnum {
    CENTER,
    BOTTOM_CENTER,
}
