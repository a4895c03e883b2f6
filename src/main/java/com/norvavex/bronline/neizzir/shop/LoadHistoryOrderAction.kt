/*
 * Callback that shows the given order JSON, ignored while the dialog is busy.
 */
package com.norvavex.bronline.neizzir.shop

import org.json.JSONObject

internal class LoadHistoryOrderAction(
    private val dialog: NeizzirShopDialog,
    private val order: JSONObject
) : () -> Unit {
    override fun invoke() {
        if (!dialog.busy) dialog.showOrder(order)
    }
}
