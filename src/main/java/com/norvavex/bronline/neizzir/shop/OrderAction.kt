/*
 * Returns a deferred callback that reloads order history when fromHistory is set, otherwise
 * reopens the catalog.
 */
package com.norvavex.bronline.neizzir.shop

internal fun NeizzirShopDialog.orderAction(fromHistory: Boolean): () -> Unit = {
    if (fromHistory) {
        loadHistory()
    } else {
        showCatalog()
    }
}
