/*
 * Holds a serializable editor preset: its name, creation time, fingerprints of the base GUI and
 * textures it was built against, the HUD patch and any texture patches, plus a factory that stamps
 * the time.
 */
package com.norvavex.bronline.neizzir.gui.editor

import kotlinx.serialization.Serializable

@Serializable
data class GuiEditorPreset(
    val version: Int = VERSION,
    val name: String,
    val createdAt: Long,
    val baseGuiSha256: String,
    val baseTexturesSha256: String,
    val hudPatch: GuiHudPatch,
    val texturePatches: List<GuiTexturePatch> = emptyList()
) {
    companion object {
        /**
         * Default for version, so every preset built through create carries this format number.
         */
        const val VERSION = 1

        /** A new preset stamped with the current time. */
        fun create(
            name: String,
            baseBpcFingerprint: String,
            baseTextureFingerprint: String,
            hudPatch: GuiHudPatch,
            texturePatches: List<GuiTexturePatch>,
        ) = GuiEditorPreset(
            name = name,
            createdAt = System.currentTimeMillis(),
            baseGuiSha256 = baseBpcFingerprint,
            baseTexturesSha256 = baseTextureFingerprint,
            hudPatch = hudPatch,
            texturePatches = texturePatches,
        )
    }
}
