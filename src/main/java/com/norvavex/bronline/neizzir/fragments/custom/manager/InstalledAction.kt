/*
 * Suspending callable that dismisses the progress handle and then shows a toast that ends with
 * target.name, so the dialog closes before the confirmation names the item.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import com.norvavex.bronline.neizzir.fragments.custom.util.AccessoryInventoryItem
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

internal class InstalledAction(
    private val manager: AccessoriesManager,
    private val progress: LauncherDialogHelper.ProgressHandle,
    private val target: AccessoryInventoryItem,
) {
    suspend operator fun invoke() {
        progress.dismiss()
        manager.toast("\u2713 \u0410\u043a\u0441\u0435\u0441\u0441\u0443\u0430\u0440 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d: ${target.name}")
    }
}
