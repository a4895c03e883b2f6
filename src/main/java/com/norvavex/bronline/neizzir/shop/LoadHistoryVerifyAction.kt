/*
 * Callback that, through runTask, posts to /verify, opens the returned url and stores the result
 * of open in refreshHistoryOnReturn.
 */
package com.norvavex.bronline.neizzir.shop

import org.json.JSONObject

internal class LoadHistoryVerifyAction(private val dialog: NeizzirShopDialog) : () -> Unit {
    override fun invoke() {
        dialog.runTask("Открываем подтверждение") {
            val response = dialog.api.call("POST", "/verify") as JSONObject
            dialog.refreshHistoryOnReturn = dialog.open(response.getString("url"))
        }
    }
}
