package com.norvavex.bronline.neizzir.shop

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.DialogFragment
import com.norvavex.bronline.R
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject

class NeizzirShopDialog : DialogFragment() {
    private lateinit var api: NeizzirShopClient
    private lateinit var ui: NeizzirShopViews
    private lateinit var navigation: LinearLayout
    private lateinit var page: LinearLayout
    private lateinit var footer: LinearLayout
    private lateinit var scroll: ScrollView
    private var catalog: JSONArray? = null
    private var currentOrder: JSONObject? = null
    private var polling: Job? = null
    private var selectHistory = false
    private var busy = false

    private fun updateNavigation() {
        navigation.removeAllViews()
        navigation.addView(
            ui.segmented(listOf("Каталог", "Мои покупки"), if (selectHistory) 1 else 0) { index ->
                if (busy) return@segmented
                if (index == 0) openCatalog() else loadHistory()
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )
    }

    private fun resetPage(keepScroll: Boolean = false) {
        // Any running order poll is cancelled, so status updates stop once the page is rebuilt.
        polling?.cancel()
        currentOrder = null
        page.removeAllViews()
        footer.removeAllViews()
        if (!keepScroll) scroll.scrollTo(0, 0)
    }

    private fun attachFooter(view: View) {
        // The first footer view gets a gap of 10, and later ones 8.
        ui.attach(footer, view, if (footer.childCount > 0) 8 else 10)
    }

    private fun loadCatalog() {
        runTask("Загружаем каталог") {
            catalog = api.call("GET", "/catalog").getJSONArray("products")
            showCatalog()
        }
    }

    private fun openCatalog() {
        // The catalog is fetched once and then reused until it is set back to null.
        if (catalog == null) {
            loadCatalog()
        } else {
            showCatalog()
        }
    }

    private fun showCatalog() {
        // This does nothing until a catalog has loaded.
        val source = catalog ?: return
        selectHistory = false
        updateNavigation()
        setBack(null)
        resetPage()
        // A saved draft takes precedence over the shortcut to the last order
        val draft = api.draft()
        if (draft != null) {
            ui.attach(page, ui.item("Восстановить заказ", "Продолжить оформление сохранённого счёта", R.drawable.neizzir_shop_ic_history, ui.notice, ui.notice) {
                if (!busy) createOrder(draft)
            }, 2)
        } else {
            // A blank last-order id is treated as no order, so no shortcut is shown.
            api.lastOrder().takeIf { it.isNotBlank() }?.let { id ->
                ui.attach(page, ui.item("Последний заказ", "Открыть статус и детали покупки", R.drawable.neizzir_shop_ic_history, ui.accent, ui.accent) {
                    runTask("Загружаем заказ") { loadOrderTask(id) }
                }, 2)
            }
        }
        val products = objects(source)
        // Only the first "premium_30d" product gets the hero card; its top gap is 12 after a
        // restore or last-order row, or 2 when it opens the page.
        products.firstOrNull { it.optString("id") == "premium_30d" }?.let { premium ->
            ui.attach(page, premiumHero(premium), if (page.childCount > 0) 12 else 2)
        }
        val coins = products.filter { it.optString("id") == "black_coins" }
        if (coins.isNotEmpty()) {
            ui.attach(page, ui.section("Игровая валюта"), 22)
            coins.forEach { product ->
                ui.attach(page, ui.item(
                    "Black Coins", "Пополнение баланса · VESTRA DM",
                    R.drawable.neizzir_shop_ic_coins, ui.notice, ui.notice, priceOf(product),
                ) { if (!busy) showProduct(product) }, 12)
            }
        }
        // Premium and coin products are excluded here so each product appears once; any extra
        // "premium_30d" entries beyond the first are shown nowhere.
        val other = products.filterNot { it.optString("id") in setOf("premium_30d", "black_coins") }
        if (other.isNotEmpty()) {
            ui.attach(page, ui.section("Сборки и обучение"), 22)
            other.forEachIndexed { index, product ->
                val look = productLook(product.optString("id"))
                ui.attach(page, ui.item(
                    product.getString("title"), look.description, look.icon,
                    look.tint, price = priceOf(product),
                ) { if (!busy) showProduct(product) }, if (index == 0) 12 else 10)
            }
        }
    }

}
