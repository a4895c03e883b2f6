package com.norvavex.bronline.neizzir.shop

import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.KeyManager
import org.json.JSONObject

internal class NeizzirShopDialog : DialogFragment() {

    companion object {
        private const val TAG = "neizzir_shop"

        // Повторный вызов не должен добавить второй экземпляр поверх уже открытого.
        fun show(activity: FragmentActivity) {
            val fm = activity.supportFragmentManager
            // A dialog can't be committed once the state is saved, so the call is skipped rather
            // than crashing with IllegalStateException.
            if (!fm.isStateSaved && fm.findFragmentByTag(TAG) == null) {
                NeizzirShopDialog().show(fm, TAG)
            }
        }
    }

    private lateinit var ui: NeizzirShopViews
    private var busy = false

    private lateinit var page: LinearLayout

    private fun showProduct(
        product: JSONObject,
        last: CheckoutForm
    ) {
        resetPage()
        setBack("Оформление") { showCatalog() }
        val id = product.getString("id")
        val look = productLook(id)
        val selectedProduct = ui.card()
        selectedProduct.addView(
            ui.headline(
                look.icon,
                look.tint,
                product.getString("title"),
                look.description,
                titleSize = 17
            )
        )
        val price = priceOf(product)
        if (price != null) {
            ui.attachLine(selectedProduct)
            ui.attach(selectedProduct, ui.detail("Стоимость", price, ui.accent), 12)
        }
        ui.attach(page, selectedProduct, 2)

        // A mutable local captured by the closures, so the pay handler reads the current toggle
        // state, not the value at build time.
        var gift = last.gift
        var recipient: EditText? = null
        var nickname: EditText? = null
        var units: EditText? = null

        if (id == "premium_30d") {
            ui.attach(page, ui.section("Получатель"), 22)
            val section = ui.card()
            val type = ui.row()
            ui.attach(section, type)
            val key = ui.label("", 12, color = ui.subtle)
            ui.attach(section, key, 12)
            val field = input("Ключ получателя (12 символов)", last.recipient, 12, mono = true)
            recipient = field
            ui.attach(section, field, 12)
            // Перерисовывает выбор получателя при каждом переключении.
            fun updateRecipient() {
                // Each toggle stores the new choice in gift and then redraws the recipient block
                // through this same local function.
                this@NeizzirShopDialog.updateRecipient(type, gift, field, key) { value: Boolean ->
                    gift = value
                    updateRecipient()
                }
            }
            updateRecipient()
            ui.attach(page, section, 12)
        }

        if (id == "black_coins") {
            ui.attach(page, ui.section("Зачисление · NEIZZIR DM"), 22)
            val section = ui.card()
            val players = input("Точный никнейм в игре", last.nickname, 24)
            val value = input("Количество BC", last.units, 5, digits = true)
            nickname = players
            units = value
            ui.attach(section, ui.label("Игрок", 12, true, ui.muted))
            ui.attach(section, players, 8)
            ui.attach(section, ui.label("Количество", 12, true, ui.muted), 14)
            ui.attach(section, value, 8)
            val suggestions = ui.row()
            listOf(100, 500, 1000, 5000).forEachIndexed { index, amount ->
                val button = ui.label(amount.toString(), 13, true, ui.notice)
                button.gravity = Gravity.CENTER
                button.minHeight = ui.dp(36)
                button.background = ui.ripple(ui.alpha(ui.notice, 20), 10)
                button.contentDescription = "$amount BC"
                button.isClickable = true
                button.setOnClickListener {
                    value.setText(amount.toString())
                    // Moves the cursor to the end of the inserted amount.
                    value.setSelection(value.length())
                }
                val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                // Buttons share the row equally by weight; only the gaps between them get a
                // margin.
                if (index > 0) params.marginStart = ui.dp(8)
                suggestions.addView(button, params)
            }
            ui.attach(section, suggestions, 10)
            ui.attach(section, ui.label("От 50 до 10 000 BC", 12, color = ui.subtle), 10)
            ui.attach(page, section, 12)
        }

        ui.attach(page, ui.section("Способ оплаты"), 22)
        // Methods with id "platega" are never offered, even when the product lists them.
        val methods = product.getJSONArray("methods").objects().filterNot { it.optString("id") == "platega" }
        methods.forEachIndexed { index, method ->
                val itemId = method.getString("id")
                val title = method.getString("title")
                val (description, icon, tint) = when (itemId) {
                    "pally" -> Triple("Оплата в рублях", R.drawable.neizzir_shop_ic_card, ui.blue)
                    "cryptobot" -> Triple("Веб-кошелёк", R.drawable.neizzir_shop_ic_wallet, ui.cyan)
                    else -> Triple("Страница оплаты", R.drawable.neizzir_shop_ic_card, ui.accent)
                }
                val view = ui.item(title, description, icon, tint) {
                    // While an order task is running, further taps are ignored so a second order
                    // isn't placed.
                    if (busy) return@item
                    // Read at tap time; fields that were never created for this product give empty
                    // strings.
                    val form = CheckoutForm(
                        gift,
                        recipient?.text.toStringOrEmpty(),
                        nickname?.text.toStringOrEmpty(),
                        units?.text.toStringOrEmpty()
                    )
                    val request = JSONObject()
                        .put("product", id)
                        .put("method", itemId)
                        .put("units", 1)
                    if (id == "premium_30d") {
                        // A gift takes the typed key, trimmed and upper-cased; otherwise the key
                        // saved on the device is used.
                        val target = if (gift) {
                            form.recipient.trim().uppercase()
                        } else {
                            KeyManager.readSavedKey(requireContext())
                        }
                        // Both sources must give exactly 12 characters, so a missing saved key is
                        // rejected here before any request.
                        if (target.length != 12) {
                            showError(
                                if (gift) {
                                    "Введите 12 символов ключа друга."
                                } else {
                                    "Войдите в лаунчер с ключом, чтобы оформить Premium."
                                }
                            )
                            return@item
                        }
                        request.put("target_key", target)
                    }
                    if (id == "black_coins") {
                        val count = form.units.toIntOrNull()
                        // Non-numeric input, 49 or 10 001 are rejected; 50 and 10 000 pass.
                        if (count == null || count !in 50..10_000) {
                            showError("Укажите точный игровой ник и количество от 50 до 10 000 BC.")
                            return@item
                        }
                        // Length is checked after trimming, so "  ab  " (2 characters) fails. Both
                        // checks show the same message.
                        if (form.nickname.trim().length !in 3..24) {
                            showError("Укажите точный игровой ник и количество от 50 до 10 000 BC.")
                            return@item
                        }
                        request.put("nickname", form.nickname.trim()).put("units", count)
                    }
                    hideKeyboard()
                    runTask("Проверяем условия заказа") {
                        placeOrder(product, form, title, request)
                    }
                }
            // The first method sits further below the section title than the gaps between methods.
            ui.attach(page, view, if (index == 0) 12 else 10)
        }
    }

}
