/*
 * Requests a server quote for the checkout body and shows it alongside the original inputs.
 */
package com.norvavex.bronline.neizzir.shop

import org.json.JSONObject

internal suspend fun NeizzirShopDialog.requestQuote(
    product: JSONObject,
    formValues: NeizzirShopDialog.CheckoutForm,
    title: String,
    body: JSONObject
) {
    showQuote(product, formValues, title, body, api.call("POST", "/quote", body))
}
