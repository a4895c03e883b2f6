/*
 * Callback that opens the catalog unless the dialog is busy.
 */
package com.norvavex.bronline.neizzir.shop

internal class LoadHistoryOpenCatalogAction(private val dialog: NeizzirShopDialog) : () -> Unit {
    override fun invoke() {
        if (!dialog.busy) dialog.openCatalog()
    }
}
