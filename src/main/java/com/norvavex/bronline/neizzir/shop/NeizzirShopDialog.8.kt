package com.norvavex.bronline.neizzir.shop

import android.view.Gravity
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.norvavex.bronline.R
import org.json.JSONArray

// Loads the user's purchase history and builds the cards for orders, verification and legacy purchases.
// Members used here, declared elsewhere in the class:
//   fun setBack(s: String, function: (() -> Unit)? = ...)
//   private fun updateNavigation()
//   fun resetPage(z: Boolean = ...)
//   private fun orderStatus(state: String): OrderStatus
//   private fun productLook(id: String): ProductLook
//   private fun money(value: JSONObject, field: String = ...): String
//   fun runTask(s: String, z: Boolean = ..., function: (() -> Unit)? = ..., function1: suspend () -> Unit)
//   private fun JSONArray.objects(): List<JSONObject>
//   private class OrderStatus
//   private class ProductLook
class NeizzirShopDialog : DialogFragment() {
    private lateinit var ui: NeizzirShopViews
    private lateinit var api: NeizzirShopClient
    private lateinit var page: LinearLayout
    private var catalog: JSONArray? = null
    private var selectHistory = false
    private fun loadHistory() = runTask("Загружаем покупки") {
        val payload = api.call("GET", "/orders")
        // Page state changes only after the request returns, so a failed call leaves the current
        // page and navigation untouched.
        selectHistory = true
        updateNavigation()
        setBack("Мои покупки")
        resetPage()
        // "orders" is required and getJSONArray throws if it is absent; "legacy" may be missing
        // and then counts as empty.
        val orders = payload.getJSONArray("orders").objects()
        val legacy = payload.optJSONArray("legacy")?.objects().orEmpty()
        // The empty card shows only when both lists are empty, but the verification card below can
        // still follow it.
        if (orders.isEmpty() && legacy.isEmpty()) {
            val empty = ui.card().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(ui.dp(20), ui.dp(28), ui.dp(20), ui.dp(28))
            }
            empty.addView(ui.chip(R.drawable.neizzir_shop_ic_bag, ui.muted, 56))
            ui.attach(empty, ui.label("Здесь пока нет покупок", 16, true).apply { gravity = Gravity.CENTER }, top = 14)
            ui.attach(empty, ui.label("Заказы из лаунчера появятся после оформления.", 12, color = ui.subtle).apply { gravity = Gravity.CENTER }, top = 4)
            ui.attach(empty, ui.action("Перейти в каталог", NeizzirShopViews.Style.TINTED) {
                page.removeAllViews()
                loadCatalog()
            }, top = 16)
            ui.attach(page, empty, top = 2)
        }
        if (orders.isNotEmpty()) {
            ui.attach(page, ui.section("В лаунчере"), top = 4)
            // The first card in a list gets a 12 dp top gap and the rest 10 dp.
            orders.forEachIndexed { index, order ->
                val status = orderStatus(order.getString("state"))
                val look = productLook(order.optString("product"))
                ui.attach(page, ui.item(order.getString("title"), status.title, look.icon, look.tint, status.color, money(order)) {
                    // Only these states react to a tap; any other state does nothing.
                    when (order.getString("state")) {
                        "pending", "paying" -> continuePayment(order)
                        "paid" -> page.removeAllViews().also { loadProfile() }
                    }
                }, if (index == 0) 12 else 10)
            }
        }
        // optBoolean returns false for a missing key, so a payload without "verified" also shows
        // this card.
        if (payload.optBoolean("verified") == false) {
            val verification = ui.card()
            verification.addView(ui.headline(R.drawable.neizzir19_ic_tg, ui.blue, "Покупки в Telegram", "Подтвердите аккаунт, чтобы увидеть прежние покупки в ботах."))
            ui.attach(verification, ui.action("Подтвердить аккаунт", NeizzirShopViews.Style.SECONDARY, R.drawable.neizzir19_ic_tg) {
                page.removeAllViews()
                loadProfile()
            }, top = 14)
            // Uses a wider gap when the empty card or orders are already on the page.
            ui.attach(page, verification, top = if (page.childCount > 0) 16 else 2)
        }
        if (legacy.isNotEmpty()) {
            ui.attach(page, ui.section("Покупки в ботах"), top = 22)
            legacy.forEachIndexed { index, purchase ->
                val productId = purchase.optString("product_id")
                // Uses the catalog title when the catalog is loaded, otherwise "Black Coins" for
                // donate_ ids, otherwise the raw id.
                val title = catalog?.objects()?.firstOrNull { it.optString("id") == productId }?.optString("title")
                    ?: if (productId.startsWith("donate_")) "Black Coins" else productId
                val look = productLook(if (productId.startsWith("donate_")) "black_coins" else productId)
                val card = ui.card()
                card.addView(ui.headline(look.icon, look.tint, title, money(purchase, "amount")))
                // Only neizzir_ products and course_forever get an access button.
                if (productId.startsWith("neizzir_") || productId == "course_forever") {
                    ui.attach(card, ui.action("Получить доступ", NeizzirShopViews.Style.TINTED) {
                        showOrder(purchase)
                    }, top = 14)
                }
                ui.attach(page, card, top = if (index == 0) 12 else 10)
            }
        }
    }
}
