package com.norvavex.bronline.neizzir.shop

import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.norvavex.bronline.R
import org.json.JSONObject

class NeizzirShopDialog : DialogFragment() {

    internal lateinit var api: NeizzirShopClient

    // Построитель элементов и стили общего интерфейса.
    private lateinit var ui: NeizzirShopViews

    // Столбец с содержимым текущей страницы.
    private lateinit var page: LinearLayout
    internal var currentOrder: JSONObject? = null

    // Защита от повторных нажатий.
    internal var busy = false

    private var selectHistory = false
    internal fun showOrder(order: JSONObject, keepScroll: Boolean) {
        resetPage(keepScroll)
        // Captured now so the back action keeps the origin this order was opened from, even if
        // selectHistory changes later.
        val fromHistory = selectHistory
        setBack("Заказ") { if (fromHistory) showHistory() else showCatalog() }
        currentOrder = order
        // id, state and title are required: getString throws JSONException if they are missing.
        val id = order.getString("id")
        api.rememberOrder(id)
        val state = order.getString("state")
        val status = orderStatus(state)
        val result = order.optJSONObject("result")
        ui.card().apply {
            // Статус заказа и сумма крупно вверху платежной карточки.
            ui.attach(this, ui.row().apply {
                addView(ui.icon(status.icon, status.color, 16), LinearLayout.LayoutParams(ui.dp(16), ui.dp(16)))
                addView(ui.label(status.title, 12, true, status.color), LinearLayout.LayoutParams(-2, -2).apply { marginStart = ui.dp(6) })
                background = ui.rounded(ui.alpha(status.color, 31), 12)
                setPadding(ui.dp(10), ui.dp(5), ui.dp(12), ui.dp(5))
            }, wrap = true)
            ui.attach(this, ui.label(order.getString("title"), 17, true), 14)
            ui.attach(this, ui.heading(money(order), 26), 4)
            // The divider is drawn only when at least one of the two detail rows below follows it.
            if (order.readString("target_hint") != null || order.readString("nickname") != null) ui.attachLine(this)
            order.readString("target_hint")?.let { ui.attach(this, ui.detail("Ключ получателя", it), 12) }
            // When nickname is present, units must be an int or getInt throws.
            order.readString("nickname")?.let { ui.attach(this, ui.detail("Игрок", "$it · ${order.getInt("units")} BC"), 10) }
            result?.readString("message")?.let { ui.attach(this, ui.label(it, 13, fg = ui.muted), 14) }
        }.also { ui.attach(page, it, 2) }
        order.readString("checkout")?.let { checkout ->
            if (checkout.startsWith("https://") && state in setOf("pending", "creating")) {
                attachFooter(ui.action("Оплатить в браузере", NeizzirShopViews.Style.PRIMARY, R.drawable.neizzir_shop_ic_card) { if (!busy) open(checkout) })
            }
        }
        // Manual status check covers every polled state plus cancelled and review, which are not
        // polled.
        if (state in updatingStates || state == "cancelled" || state == "review") {
            attachFooter(ui.action("Проверить статус", NeizzirShopViews.Style.SECONDARY, R.drawable.neizzir_shop_ic_history) { refreshOrder() })
        }
        // The key block needs both own_key true and a key in result; otherwise nothing is shown.
        if (order.optBoolean("own_key") && result != null) result.readString("key")?.let { key ->
            // Ключ Premium показываем отдельным блоком с копированием и активацией.
            ui.column().apply {
                background = ui.accentGradient(16)
                setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16))
                addView(ui.headline(R.drawable.neizzir20_ic_key, ui.accent, "Ваш ключ Premium", "Активируйте или сохраните его"))
                ui.attach(this, ui.label(key, 18, true).apply {
                    typeface = Typeface.MONOSPACE
                    gravity = Gravity.CENTER
                    letterSpacing = 0.12f
                    isTextSelectable = true
                    background = ui.rounded(ui.alpha(ui.background, 179), 12, ui.stroke)
                    setPadding(ui.dp(12), ui.dp(14), ui.dp(12), ui.dp(14))
                }, 14)
                ui.attach(this, ui.row().apply {
                    addView(ui.action("Копировать", NeizzirShopViews.Style.SECONDARY, R.drawable.neizzir19_ic_copy) { copy(key) }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(ui.action("Активировать", NeizzirShopViews.Style.PRIMARY) { if (!busy) activate(key) }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(8) })
                }, 12)
            }.also { ui.attach(page, it, 12) }
        }
        // orEmpty and takeIf skip the "Материалы" header when links are missing or empty.
        result?.optJSONArray("links")?.objects().orEmpty().takeIf { it.isNotEmpty() }?.let { links ->
            ui.attach(page, ui.section("Материалы"), 22)
            links.forEachIndexed { index, link ->
                ui.attach(page, ui.item(link.getString("title"), "Открыть материалы", R.drawable.neizzir_shop_ic_link, ui.purple) { open(link.getString("url")) }, if (index == 0) 12 else 10)
            }
        }
        // Paid and access orders are not cancellable; only waiting states are.
        if (state in waitingStates) {
            ui.attach(page, ui.action("Отменить ожидание", NeizzirShopViews.Style.DANGER) {
                runTask("Отменяем ожидание") {
                    api.forgetOrder(id)
                }
            }, 12)
        }
        ui.attach(page, ui.label("Заказ $id", 11, fg = ui.hint).apply {
            gravity = Gravity.CENTER
            isTextSelectable = true
        }, 16)
        // Final states stop here without polling.
        if (state in updatingStates) schedulePoll(id)
    }

    companion object {
        // Незавершенные состояния заказа.
        private val waitingStates = setOf("pending", "creating", "unknown")

        /**
         * Resolves to pending, creating, unknown, paid and access.
         */
        internal val updatingStates = waitingStates + setOf("paid", "access")
    }
}
