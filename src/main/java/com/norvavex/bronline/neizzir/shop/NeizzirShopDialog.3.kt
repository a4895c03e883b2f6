package com.norvavex.bronline.neizzir.shop

import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.norvavex.bronline.R
import org.json.JSONObject

class NeizzirShopDialog : DialogFragment() {

    private lateinit var ui: NeizzirShopViews
    private var busy = false

    // Builds the premium offer card: crown chip, title, description, optional price and the buy button.
    private fun premiumHero(product: JSONObject): View {
        val panel = ui.column().apply {
            background = ui.accentGradient()
            setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(18))
        }
        panel.addView(ui.row().apply {
            addView(ui.chip(R.drawable.neizzir_shop_ic_crown, ui.accent, size = 56))
            // Zero width with weight 1 lets the title column take the row width left over after
            // the chip.
            addView(
                ui.column().apply {
                    ui.attach(this, ui.badge("PREMIUM", ui.accent), wrap = true)
                    ui.attach(this, ui.heading("30 дней доступа", 19), top = 6)
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = ui.dp(14) }
            )
        })
        // The colour is ARGB white with alpha 0xB0, about 69% opacity.
        ui.attach(
            panel,
            ui.label("Для себя или в подарок другу — ключ начислится автоматически после оплаты.", 12, color = 0xB0FFFFFF.toInt()),
            top = 14
        )
        // The price line is added only when priceOf returns non-null, so a product with no price
        // shows no empty gap.
        priceOf(product)?.let { ui.attach(panel, ui.heading(it, 22, ui.accent), top = 12) }
        ui.attach(
            panel,
            ui.action("Оформить Premium", NeizzirShopViews.Style.PRIMARY, R.drawable.neizzir_shop_ic_crown) {
                // Taps are ignored while busy is set, so a second tap cannot start showProduct
                // again before the first has finished.
                if (!busy) showProduct(product)
            },
            top = 16
        )
        return panel
    }
}
