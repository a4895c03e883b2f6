package com.norvavex.bronline.neizzir.shop

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.norvavex.bronline.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class NeizzirShopDialog : DialogFragment() {
    private lateinit var ui: NeizzirShopViews

    private var currentOrder: JSONObject? = null
    private var polling: Job? = null

    private var busy = false

    // Waits, then keeps retrying every 8 seconds until the dialog is idle and still shows the same order.
    private fun schedulePoll(id: String) {
        polling = lifecycleScope.launch {
            delay(8000L)

            while (true) {
                val order = currentOrder
                // A null order makes the safe call yield null, which never equals id, so a cleared
                // or replaced order keeps the loop waiting instead of refreshing.
                if (isResumed && !busy && order?.optString("id") == id) {
                    refreshOrder(false)
                    // Only one refresh runs per schedule; any later check needs another
                    // schedulePoll call.
                    break
                }

                delay(8000L)
            }
        }
    }

    private fun refreshOrder(interactive: Boolean = true) {
        // With no current order there is nothing to check.
        val id = currentOrder?.optString("id") ?: return
        // Background polls run with silent set.
        runTask(message = "Проверяем оплату", silent = !interactive, onFailure = {
            stopPolling()

            if (interactive) {
                ui.payResult.text = "Не удалось проверить оплату"
                ui.payResult.setTextColor(ui.error)
                ui.openPay.isEnabled = true
                ui.claimButton.isEnabled = false
            }
        }) {
            // A failed check always stops polling, but the error text and button reset appear only
            // for user-started checks.
            applyOrder(api.order(id), manageLifecycle = true)
        }
    }

    private fun orderStatus(state: String): OrderStatus {
        return when (state) {
            "paid", "access" -> OrderStatus(
                "Оплата получена, готовим выдачу",
                ui.accent,
                R.drawable.neizzir19_ic_check
            )

            "creating" -> OrderStatus(
                "Счёт ещё проверяется",
                ui.notice,
                R.drawable.neizzir19_ic_clock
            )

            "cancelled" -> OrderStatus(
                "Ожидание отменено",
                ui.muted,
                R.drawable.neizzir19_ic_close
            )

            "review" -> OrderStatus(
                "Заказ на проверке",
                ui.notice,
                R.drawable.neizzir19_ic_info
            )

            "delivered", "legacy_done" -> OrderStatus(
                "Покупка завершена",
                ui.success,
                R.drawable.neizzir19_ic_check
            )

            "expired" -> OrderStatus(
                "Срок счёта истёк",
                ui.error,
                R.drawable.neizzir19_ic_error
            )

            "unknown" -> OrderStatus(
                "Счёт ещё проверяется",
                ui.notice,
                R.drawable.neizzir19_ic_clock
            )

            else -> OrderStatus(
                "Ожидаем оплату",
                ui.notice,
                R.drawable.neizzir19_ic_clock
            )
        }
    }
}
