/*
 * Adapts a float-to-patch function into an element transform bound to the negative amount.
 */
package com.norvavex.bronline.neizzir.gui.editor

internal class AddNudgeRowNegative(
    private val transform: (Float) -> GuiHudElementPatch,
    private val negative: Float,
) : (GuiHudElementPatch) -> GuiHudElementPatch {
    /**
     * The incoming element is ignored, so the result depends only on negative.
     */
    override fun invoke(element: GuiHudElementPatch): GuiHudElementPatch = transform(negative)
}
