package com.norvavex.bronline.neizzir.shop

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment

import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.KeyManager
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

import org.json.JSONObject

class NeizzirShopDialog : DialogFragment() {
    private lateinit var ui: NeizzirShopViews
    private var keyManager: KeyManager? = null

    companion object {
        fun show(activity: androidx.fragment.app.FragmentActivity) {
            val fm = activity.supportFragmentManager
            // The saved-state check avoids committing the dialog after the activity saved its
            // state, and the tag lookup keeps a second copy from opening.
            if (!fm.isStateSaved && fm.findFragmentByTag("neizzir_shop") == null) {
                NeizzirShopDialog().show(fm, "neizzir_shop")
            }
        }
    }

    private data class ProductLook(val icon: Int, val tint: Int, val fallbackSubtitle: String)

    /**
     * Exact ids are matched before the prefix rules, and a blank id falls to a generic look. Any
     * other unknown id gets the learning-materials look.
     */
    private fun productLook(id: String): ProductLook = when {
        id == "premium_30d" -> ProductLook(R.drawable.neizzir_shop_ic_crown, ui.accent, "30 дней Premium")
        id == "black_coins" || id.startsWith("donate_") -> ProductLook(R.drawable.neizzir_shop_ic_coins, ui.notice, "Пополнение баланса · NEIZZIR DM")
        id.startsWith("neizzir_") -> ProductLook(R.drawable.neizzir20_ic_nav_builds, when(id){"neizzir_blue"->-0x635901;"neizzir_azure"->-0x7E2301;"neizzir_gray"->-0x372E25;"neizzir_fiol"->-0x254E01;else->ui.pink}, "Игровая сборка")
        id.isBlank() -> ProductLook(R.drawable.neizzir_shop_ic_bag, ui.accent, "Покупка")
        else -> ProductLook(R.drawable.neizzir_shop_ic_school, ui.purple, "Обучающие материалы")
    }
    /**
     * Returns null when there is no price, whereas money() substitutes a placeholder text.
     */
    private fun priceOf(product: JSONObject): String? = if (readString(product, "price") == null) null else money(product)

    private fun note(message: String): View = ui.row().apply {
        gravity = Gravity.TOP
        background = ui.rounded(ui.field, 12)
        setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
        addView(ui.icon(R.drawable.neizzir19_ic_info, ui.muted, 18), LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)))
        addView(ui.label(message, 12, false, ui.muted), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = ui.dp(10) })
    }

    private fun input(hintText: String, initial: String, maxLength: Int, number: Boolean = false, caps: Boolean = false): EditText = EditText(requireContext()).apply {
        hint = hintText
        contentDescription = hintText
        isSingleLine = true
        inputType = if (number) InputType.TYPE_CLASS_NUMBER else if (caps) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // Filters are set before setText, so an initial value longer than maxLength is cut too.
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
        setText(initial)
        setTextColor(ui.text); setHintTextColor(ui.hint); typeface = ResourcesCompat.getFont(requireContext(), R.font.muller_bold); textSize = 14f; minHeight = ui.dp(48)
        setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10))
        background = ui.rounded(ui.field, 12)
        // When focused, the border is the accent color at alpha 0x80 (128 of 255).
        setOnFocusChangeListener { _, focused -> background = ui.rounded(ui.field, 12, if (focused) ui.alpha(ui.accent, 0x80) else null) }
    }

    /**
     * For example, "150.50" with RUB becomes "150,5 ₽". A non-numeric amount is kept as given, and
     * an unknown currency code is shown raw.
     */
    private fun money(value: JSONObject, field: String = "price"): String = readString(value, field)?.let { amount ->
        val normalized = amount.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString()?.replace('.', ',') ?: amount
        "$normalized ${when (readString(value, "currency")) { "RUB" -> "₽"; "XTR" -> "Stars"; else -> readString(value, "currency").orEmpty() }}".trim()
    } ?: "Сумма не указана"

    private fun activate(key: String) {
        // Activation only proceeds for the key the launcher is signed in with.
        if (key != KeyManager.readSavedKey(requireContext())) {
            showError("Войдите в лаунчер с ключом покупки, чтобы активировать Premium.")
            return
        }
        // The previous KeyManager is cleared before a new one replaces it.
        keyManager?.clear()
        keyManager = KeyManager(requireActivity()).apply {
            // Callbacks may arrive after the dialog is detached, so they check context or isAdded
            // instead of calling requireContext.
            activatePurchasedKey(key, onSuccess = { this@NeizzirShopDialog.context?.let { NeizzirToast.show(it, "Premium активирован", Toast.LENGTH_LONG) } }, onFailure = {
                if (this@NeizzirShopDialog.isAdded) showError("Не удалось активировать Premium. Попробуйте ещё раз.")
            })
        }
    }

    private fun copy(value: String) {
        (requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Ключ NEIZZIR", value))
        NeizzirToast.show(requireContext(), "Ключ скопирован", Toast.LENGTH_SHORT)
    }

    private fun hideKeyboard() {
        val focused = dialog?.currentFocus ?: return
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(focused.windowToken, 0)
        focused.clearFocus()
    }

    internal fun open(url: String): Boolean {
        val uri = Uri.parse(url)
        // Only https links with a host are opened. Anything else returns false without a message.
        if (uri.scheme != "https" || uri.host.isNullOrBlank()) return false
        return try { startActivity(Intent(Intent.ACTION_VIEW, uri)); true } catch (_: ActivityNotFoundException) { showError("Установите браузер, чтобы открыть ссылку."); false }
    }
}
