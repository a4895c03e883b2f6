/*
 * Fetches one order by its id from the server and displays it.
 */
package com.norvavex.bronline.neizzir.shop

internal suspend fun NeizzirShopDialog.showCatalogOrder(orderId: String) {
    showOrder(api.call("GET", "/orders/$orderId"))
}
