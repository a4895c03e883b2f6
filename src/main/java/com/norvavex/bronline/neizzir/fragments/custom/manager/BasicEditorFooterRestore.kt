/*
 * Footer action of the basic editor that resets the chosen weather and time slots to stock values
 * and then redraws the fields. The target slots come from the two current selections, and each one
 * is overwritten in workingJson from stockJson. Every binding then loses its dirty mark before the
 * fields are refreshed from workingJson, and a toast confirms the restore.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import org.json.JSONArray

internal class BasicEditorFooterRestore(
    private val bindings: List<SkySettingsManager.FieldBinding>,
    private val manager: SkySettingsManager,
    private val weatherSelection: SkySettingsManager.SelectionBinding,
    private val timeSelection: SkySettingsManager.SelectionBinding,
    private val workingJson: JSONArray,
    private val timeCount: Int,
    private val stockJson: JSONArray
) : () -> Unit {
    override fun invoke() {
        // Put every selected weather/time slot back to its stock values
        val targets = SkySettingsManager.`showBasicEditorDialog$selectedTargets`(weatherSelection, timeSelection, workingJson, timeCount)
        for (target in targets) {
            SkySettingsSupport.restoreSlotFromStock(workingJson, stockJson, target.weatherIndex, target.timeIndex)
        }
        // Dirty flags are cleared before the refresh, so the refresh sees no binding marked as
        // edited.
        for (binding in bindings) {
            binding.dirty = false
        }
        SkySettingsManager.`showBasicEditorDialog$refreshFields`(manager, workingJson, bindings, weatherSelection, timeSelection, timeCount)
        manager.toast("Выбранная область восстановлена из стока")
    }
}
