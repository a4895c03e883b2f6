/*
 * Pairs a preset with its directory, which is passed along when resolving payload files.
 */
package com.norvavex.bronline.neizzir.gui.editor

import java.io.File

data class GuiPresetHandle(
    val directory: File,
    val preset: GuiEditorPreset
)
