/*
 * Bundles HUD radar shapes and element patches into one serializable value with defaults.
 */
package com.norvavex.bronline.neizzir.gui.editor

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input fall back to these default values.
 */
@Serializable
data class GuiHudPatch(
    val radarShape: RadarShape = RadarShape.ROUND,
    val radarBarsShape: RadarBarsShape = RadarBarsShape.CURVED,
    val elements: List<GuiHudElementPatch> = GuiHudDefaults.elements,
)
