/*
 * Cancels the order on the server, then displays the returned order.
 */
package com.norvavex.bronline.neizzir.shop

internal suspend fun NeizzirShopDialog.cancelOrder(id: String) {
    showOrder(api.call("POST", "/orders/$id/cancel"))
}
