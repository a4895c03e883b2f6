/*
 * Runs when the user picks a target inventory item for a pack. It closes the dialog held in the
 * shared reference, then starts downloading and packing that pack onto the chosen target.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import androidx.appcompat.app.AlertDialog

import com.norvavex.bronline.neizzir.fragments.custom.util.AccessoryInventoryItem

import kotlin.jvm.internal.Ref

internal class AccessoryTargetSelected(
    private val dialogRef: Ref.ObjectRef<AlertDialog>,
    private val manager: AccessoriesManager,
    private val packId: String
) : (AccessoryInventoryItem) -> Unit {
    override fun invoke(target: AccessoryInventoryItem) {
        // The reference must be filled with the shown dialog before any pick can fire; if it is
        // still null, this throws.
        val dialog = dialogRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")
        dialog.dismiss()
        manager.downloadAndPack(packId, target)
    }
}
