package com.norvavex.bronline.neizzir.shop

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// This file shows part 5 of 10 of the NeizzirShopDialog class. This part holds the quote screen,
// the order creation task and the recipient choice. The members below are declared in other
// parts of the class and are used here:
//   private fun setBack(subtitle: String, back: () -> Unit)
//   private fun resetPage(flag: Boolean = ...)
//   private fun attachFooter(view: View)
//   private fun showProduct(product: JSONObject, form: CheckoutForm)
//   internal fun showOrder(order: JSONObject, keepScroll: Boolean = false)
//   private fun productLook(id: String): ProductLook
//   private fun note(message: String): View
//   private fun money(quote: JSONObject, currency: String? = ...): String
//   private fun runTask(label: String, flag: Boolean = ..., onError: (() -> Unit)? = ..., block: suspend () -> Unit)
//   private fun JSONObject.readString(key: String): String?
//   class CheckoutForm
//   class ProductLook
class NeizzirShopDialog : DialogFragment() {
    private lateinit var api: NeizzirShopClient
    private lateinit var ui: NeizzirShopViews
    private lateinit var page: LinearLayout

    private var busy = false

    internal fun showQuote(
        product: JSONObject,
        form: CheckoutForm,
        methodTitle: String,
        body: JSONObject,
        quote: JSONObject
    ) {
        resetPage()
        setBack("Подтверждение") { showProduct(product, form) }

        val look = productLook(product.getString("id"))
        val receipt = ui.card()
        receipt.addView(
            ui.headline(look.icon, look.tint, product.getString("title"), "Проверьте детали заказа", titleSize = 17)
        )
        ui.attachLine(receipt)
        ui.attach(receipt, ui.detail("Способ оплаты", methodTitle), 14)
        quote.readString("target_hint")?.let {
            ui.attach(receipt, ui.detail("Ключ получателя", it), 10)
        }
        body.readString("nickname")?.let { ui.attach(receipt, ui.detail("Игрок", it), 10) }
        // Units are listed only for bodies with a nickname. getInt throws if such a body has no
        // units.
        if (body.has("nickname")) {
            ui.attach(receipt, ui.detail("Количество", body.getInt("units").toString() + " BC"), 10)
        }
        ui.attachLine(receipt)
        ui.attach(
            receipt,
            ui.row().apply {
                // Width 0 with weight 1 lets the label take the spare width, so the amount sits at
                // the end.
                addView(ui.label("К оплате", 14, true, ui.muted), LinearLayout.LayoutParams(0, -2, 1f))
                addView(ui.heading(money(quote), 24, ui.accent))
            },
            14
        )
        ui.attach(page, receipt, 2)
        if (body.optString("method") == "cryptobot") ui.attach(page, note("Для входа в веб-кошелёк Crypto Pay может понадобиться Telegram."), 12)
        attachFooter(ui.action("Создать счёт", NeizzirShopViews.Style.PRIMARY) {
            // Taps are ignored while busy is set.
            if (busy) return@action
            // The key is generated only when absent, so a second tap after a failed attempt sends
            // the same request_key as the saved draft.
            if (!body.has("request_key")) body.put("request_key", UUID.randomUUID().toString())
            // The draft is saved with its key before the request, so it keeps that key if the
            // order call fails.
            api.saveDraft(body)
            createOrder(body)
        })
        attachFooter(ui.action("Изменить заказ") { if (!busy) showProduct(product, form) })
    }

    private fun createOrder(body: JSONObject) {
        runTask("Создаём счёт") {
            val order = api.call("POST", "/orders", body)
            api.rememberOrder(order.getString("id"))
            // The draft is cleared only after the order id is stored. If the call throws, neither
            // step runs and the draft stays.
            api.saveDraft(null)
            showOrder(order)
        }
    }

    // Rebuilds the recipient switch; the key field is shown only for gifts.
    private fun updateRecipient(choices: LinearLayout, gift: Ref.BooleanRef, field: EditText, hint: TextView) {
        choices.removeAllViews()
        choices.addView(
            ui.segmented(listOf("Себе", "В подарок"), if (gift.element) 1 else 0) { index ->
                gift.element = index == 1
                // The switch rebuilds itself so the selected segment and the field visibility
                // follow the new gift value.
                updateRecipient(choices, gift, field, hint)
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        field.visibility = if (gift.element) View.VISIBLE else View.GONE
        hint.text = if (gift.element) "Введите ключ друга. Premium будет начислен на этот ключ." else "Premium будет начислен на ключ, с которым вы вошли в лаунчер."
    }
}
