/*
 * Callback that, through runTask, posts the purchase's source and id to /restore and shows the
 * returned JSON as an order; a missing source or id makes getString or getInt throw.
 */
package com.norvavex.bronline.neizzir.shop

import org.json.JSONObject

internal class LoadHistoryRestoreAction(
    private val dialog: NeizzirShopDialog,
    private val purchase: JSONObject
) : () -> Unit {
    override fun invoke() {
        dialog.runTask("Восстанавливаем доступ") {
            val response = dialog.api.call(
                "POST",
                "/restore",
                JSONObject().put("source", purchase.getString("source")).put("id", purchase.getInt("id"))
            ) as JSONObject
            dialog.showOrder(response)
        }
    }
}
