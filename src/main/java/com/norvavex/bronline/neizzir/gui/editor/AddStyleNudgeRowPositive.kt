/*
 * Builds an element transform that shifts a numeric style value, kept as a string in
 * colorOverrides under key, by positive within min and max.
 */
package com.norvavex.bronline.neizzir.gui.editor

internal class AddStyleNudgeRowPositive(
    private val key: String,
    private val current: Float,
    private val positive: Float,
    private val min: Float,
    private val max: Float,
    private val activity: GuiEditorActivity,
) : (GuiHudElementPatch) -> GuiHudElementPatch {
    override fun invoke(element: GuiHudElementPatch): GuiHudElementPatch {
        // Starts from the stored override when it parses as a float, else from current; e.g.
        // stored "0.9", positive 0.25, max 1 gives 1.15, clamped to 1.
        val value = (element.colorOverrides[key]?.toFloatOrNull() ?: current).plus(positive)
            .coerceIn(min, max)
        // Returns a copy where only key is replaced by the styleValue text.
        return element.copy(
            colorOverrides = element.colorOverrides + (key to activity.styleValue(value)),
        )
    }
}
