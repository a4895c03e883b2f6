/*
 * Adapts a float-to-patch function into an element transform bound to the positive amount.
 */
package com.norvavex.bronline.neizzir.gui.editor

internal class AddNudgeRowPositive(
    private val transform: (Float) -> GuiHudElementPatch,
    private val positive: Float,
) : (GuiHudElementPatch) -> GuiHudElementPatch {
    /**
     * The incoming element is ignored, so the result depends only on positive.
     */
    override fun invoke(element: GuiHudElementPatch): GuiHudElementPatch = transform(positive)
}
