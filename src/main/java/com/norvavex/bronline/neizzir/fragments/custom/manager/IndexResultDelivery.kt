/*
 * A zero-argument callback that hands the captured id list to onResult through the manager's
 * runOnMain.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

internal class IndexResultDelivery(
    private val manager: AccessoriesManager,
    private val onResult: (List<String>) -> Unit,
    private val ids: List<String>
) : () -> Unit {
    override fun invoke() {
        manager.runOnMain { onResult(ids) }
    }
}
