package com.norvavex.bronline.neizzir.shop

import org.json.JSONObject

/** Загрузка заказа: при interactive — POST refresh, иначе GET; показывает изменения либо продолжает опрос. */
internal suspend fun NeizzirShopDialog.fetchOrderAndShow(interactive: Boolean, id: String) {
    val fresh = (if (interactive) api.call("POST", "/orders/$id/refresh")
    else api.call("GET", "/orders/$id")) as JSONObject
    // Interactive loads always redraw; polls redraw only when the serialized order differs,
    // otherwise keep polling while updating.
    if (interactive || fresh.toString() != currentOrder.toString()) {
        showOrder(fresh, keepScroll = true)
    } else if (fresh.optString("state") in NeizzirShopDialog.updatingStates) {
        schedulePoll(id)
    }
}
