/*
 * Serializable record of one texture patch at an archive path; its three nullable strings default
 * to null, so serialized input may omit them.
 */
package com.norvavex.bronline.neizzir.gui.editor

import kotlinx.serialization.Serializable

@Serializable
data class GuiTexturePatch(
    val archivePath: String,
    val mode: GuiTexturePatchMode,
    val colorHex: String? = null,
    val payloadFile: String? = null,
    val sourceName: String? = null
)
