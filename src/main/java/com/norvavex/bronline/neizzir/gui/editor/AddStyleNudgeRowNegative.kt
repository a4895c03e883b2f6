/*
 * Builds an element transform that shifts a numeric style value, kept as a string in
 * colorOverrides under key, by negative within min and max.
 */
package com.norvavex.bronline.neizzir.gui.editor

internal class AddStyleNudgeRowNegative(
    private val key: String,
    private val current: Float,
    private val negative: Float,
    private val min: Float,
    private val max: Float,
    private val activity: GuiEditorActivity,
) : (GuiHudElementPatch) -> GuiHudElementPatch {
    override fun invoke(element: GuiHudElementPatch): GuiHudElementPatch {
        // Starts from the stored override when it parses as a float, else from current; e.g.
        // stored "0.1", negative -0.25, min 0 gives -0.15, clamped to 0.
        val value = (element.colorOverrides[key]?.toFloatOrNull() ?: current).plus(negative)
            .coerceIn(min, max)
        // Returns a copy where only key is replaced by the styleValue text.
        return element.copy(
            colorOverrides = element.colorOverrides + (key to activity.styleValue(value)),
        )
    }
}
