/*
 * Holds calendar render settings; rotations default to 20, 180 and 45, zoom to 0.
 */
package com.norvavex.bronline.game.gui.calendar.model

data class CalendarRenderAttachment(
    val type: Int = 0,
    val id: Int = 0,
    val modelId: Int = 0,
    val color: Int = 0,
    val zoom: Float = 0f,
    val rotationX: Float = 20f,
    val rotationY: Float = 180f,
    val rotationZ: Float = 45f,
)
