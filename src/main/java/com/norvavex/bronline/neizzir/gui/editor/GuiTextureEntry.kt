/*
 * Describes one archive texture by path, display label and size in bytes.
 */
package com.norvavex.bronline.neizzir.gui.editor

data class GuiTextureEntry(
    val archivePath: String,
    val displayName: String,
    val sizeBytes: Long
)
