/*
 * Lists the three kinds of texture patch, which kotlinx.serialization writes by constant name.
 */
package com.norvavex.bronline.neizzir.gui.editor

import kotlinx.serialization.Serializable

@Serializable
enum class GuiTexturePatchMode {
    RECOLOR,
    PNG_IMPORT,
    BTX_IMPORT
}
