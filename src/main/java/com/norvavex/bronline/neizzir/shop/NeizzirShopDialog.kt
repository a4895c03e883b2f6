/*
 * Builds and runs a shop dialog with a catalog, a checkout form, a quote confirmation, order
 * status and purchase history. onCreateDialog builds a fixed frame once: a header, a navigation
 * switch, a status bar, a scrolling page and a footer. Every screen method calls resetPage to
 * empty the page and footer, then fills them again. Network work goes through runTask, which
 * refuses to start while `busy` is set and sets it itself, and most click handlers also check
 * `busy`. An order whose state is in updatingStates starts a polling job; that job is cancelled by
 * onStop, onDestroyView and every resetPage.
 */
package com.norvavex.bronline.neizzir.shop

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.KeyManager
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Dialog fragment that builds the shop window, sizes it, and starts or stops its loading
// and polling work with the fragment lifecycle.
class NeizzirShopDialog : DialogFragment() {

    /**
     * Created in onCreateDialog; as a lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var api: NeizzirShopClient
    private lateinit var ui: NeizzirShopViews

    /**
     * Frame containers assigned in onCreateDialog. setBack replaces headerLead's content and
     * headerSubtitle's text on each screen change.
     */
    private lateinit var headerLead: LinearLayout
    private lateinit var headerSubtitle: TextView
    private lateinit var navigation: LinearLayout
    /**
     * Shared by the runTask spinner and showError; each clears it first, so at most one status box
     * is visible at a time.
     */
    internal lateinit var statusBar: LinearLayout
    private lateinit var footer: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var page: LinearLayout

    /**
     * Kept so an earlier activation can be cleared before a new one starts, and again when the
     * view is destroyed.
     */
    private var keyManager: KeyManager? = null
    private var task: Job? = null
    private var polling: Job? = null
    /**
     * Set by runTask before its job starts. Back buttons, navigation, item clicks, onStart,
     * onResume and the poll loop all read it to avoid starting overlapping work.
     */
    internal var busy = false

    /**
     * Cached product array from /catalog; null means nothing is loaded. It is nulled in
     * onDestroyView so a recreated view loads it again in onStart.
     */
    private var catalog: JSONArray? = null
    /**
     * Set only by showOrder and cleared by resetPage. refreshOrder and the poll loop take the
     * order id from here, so a reset also stops any refresh of the old order.
     */
    internal var currentOrder: JSONObject? = null
    /**
     * When true, the next onResume clears it and reloads history instead of rechecking the current
     * order.
     */
    internal var refreshHistoryOnReturn = false
    /**
     * Picks the highlighted navigation segment. showOrder reads it to choose the back action, so
     * an order opened from history can return there.
     */
    private var selectHistory = false

    /**
     * Order matters here: headerLead and headerSubtitle must be assigned inside the header block
     * before setBack(null) runs, and navigation must exist before updateNavigation.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        api = NeizzirShopClient(requireContext().applicationContext)
        ui = NeizzirShopViews(requireContext())

        val root = ui.column().apply {
            background = ui.windowBackground()
            setPadding(ui.dp(18), ui.dp(16), ui.dp(18), ui.dp(16))
        }

        val header = ui.row().apply {
            headerLead = ui.row()
            addView(headerLead, LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)))

            addView(
                ui.column().apply {
                    addView(ui.heading("Магазин", 22))
                    headerSubtitle = ui.label("NEIZZIR", 11, color = ui.muted).apply {
                        letterSpacing = 0.04f
                    }
                    addView(headerSubtitle)
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = ui.dp(12)
                }
            )

            addView(
                ui.roundButton(R.drawable.neizzir20_ic_close, "Закрыть магазин") { dismiss() },
                LinearLayout.LayoutParams(ui.dp(40), ui.dp(40))
            )
        }
        ui.attach(root, header)

        setBack(null)

        navigation = ui.row()
        ui.attach(root, navigation, top = 16)
        updateNavigation()

        statusBar = ui.column()
        ui.attach(root, statusBar)

        page = ui.column().apply { setPadding(0, 0, 0, ui.dp(12)) }
        // The page scrolls inside this view; scroll bars and overscroll effects are switched off.
        scroll = ScrollView(requireContext()).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(page)
        }
        // Zero height with weight 1 gives the scroll view all the space left between the status
        // bar and the footer, so the footer stays in view.
        root.addView(
            scroll,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            ).apply { topMargin = ui.dp(14) }
        )

        footer = ui.column()
        ui.attach(root, footer)

        return Dialog(requireContext()).apply {
            setContentView(root)
            // The window background is transparent, so the root's own background is what shows.
            // ADJUST_RESIZE lets the soft keyboard shrink the window rather than cover the inputs.
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    override fun onStart() {
        super.onStart()
        // Width is the screen width minus a margin, capped at a maximum. Height is 94% of the
        // screen height, e.g. 2000 px gives 1880 px.
        val metrics = resources.displayMetrics
        dialog?.window?.setLayout(
            (metrics.widthPixels - ui.dp(24)).coerceAtMost(ui.dp(720)),
            (metrics.heightPixels * 0.94f).toInt()
        )
        // Loads only when nothing is cached and no other task is running, so returning to the
        // dialog keeps the current screen.
        if (catalog == null) if (!busy) loadCatalog()
    }

    override fun onResume() {
        super.onResume()
        // A pending history reload takes priority over the order check and ends the method.
        if (refreshHistoryOnReturn) {
            refreshHistoryOnReturn = false
            loadHistory()
            return
        }
        // optString gives "" for a missing state, and "" is not in updatingStates. A null order
        // skips the check entirely, so only an order still in progress is rechecked on resume.
        val state = currentOrder?.optString("state")
        if (state != null) if (state in updatingStates) {
            if (!busy) refreshOrder()
        }
    }

    override fun onStop() {
        // Only polling stops here; a running task keeps going. onResume may start a fresh check.
        polling?.cancel()
        super.onStop()
    }

    override fun onDestroyView() {
        // Stops both jobs so no coroutine touches views after they are gone. Dropping the catalog
        // forces a reload when the view is recreated.
        task?.cancel()
        polling?.cancel()
        keyManager?.clear()
        catalog = null
        super.onDestroyView()
    }

    /**
     * A null subtitle shows the default launcher-payment caption. With no back action, a bag chip
     * takes the lead slot; otherwise a back button does, and it ignores taps while busy.
     */
    private fun setBack(subtitle: String?, back: (() -> Unit)? = null) {
        headerSubtitle.text = subtitle?.let { "NEIZZIR · $it" } ?: "NEIZZIR · оплата в лаунчере"
        headerLead.removeAllViews()

        if (back == null) {
            headerLead.addView(ui.chip(R.drawable.neizzir_shop_ic_bag, ui.accent))
            return
        }

        val button = ui.roundButton(R.drawable.neizzir19_ic_arrow_back, "Назад") {
            if (!busy) back()
        }
        headerLead.addView(button, LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)))
    }


    private fun updateNavigation() {
        // Rebuilt on each call so the highlighted segment follows selectHistory. A tap while busy
        // is ignored; index 0 opens the catalog and any other index loads history.
        navigation.removeAllViews()
        navigation.addView(
            ui.segmented(listOf("Каталог", "Мои покупки"), if (selectHistory) 1 else 0) { index ->
                if (busy) return@segmented
                if (index == 0) openCatalog() else loadHistory()
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )
    }

    /**
     * Cancels the poll and forgets the current order before clearing views. This way a poll
     * started for a previous order cannot refresh into the new screen. keepScroll is used when an
     * order screen is redrawn in place.
     */
    private fun resetPage(keepScroll: Boolean = false) {
        polling?.cancel()
        currentOrder = null
        page.removeAllViews()
        footer.removeAllViews()
        if (!keepScroll) scroll.scrollTo(0, 0)
    }

    private fun attachFooter(view: View) {
        // The first footer view gets a larger top gap (10) than the ones after it (8).
        ui.attach(footer, view, if (footer.childCount > 0) 8 else 10)
    }

    private fun loadCatalog() {
        runTask("Загружаем каталог") {
            // getJSONArray throws if "products" is missing. The failure then goes to runTask's
            // error path, and the catalog stays null.
            catalog = api.call("GET", "/catalog").getJSONArray("products")
            showCatalog()
        }
    }

    internal fun openCatalog() {
        if (catalog == null) {
            loadCatalog()
        } else {
            showCatalog()
        }
    }

    internal fun showCatalog() {
        // Returns without drawing anything when no catalog is cached.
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
            // A blank remembered id shows no shortcut.
            api.lastOrder().takeIf { it.isNotBlank() }?.let { id ->
                ui.attach(page, ui.item("Последний заказ", "Открыть статус и детали покупки", R.drawable.neizzir_shop_ic_history, ui.accent, ui.accent) {
                    runTask("Загружаем заказ") { showCatalogOrder(id) }
                }, 2)
            }
        }
        val products = source.objects()
        // Only the first premium_30d product becomes the hero card. Its top gap is 12 when a
        // shortcut row precedes it and 2 when it is the first view.
        products.firstOrNull { it.optString("id") == "premium_30d" }?.let { premium ->
            ui.attach(page, premiumHero(premium), if (page.childCount > 0) 12 else 2)
        }
        // Every black_coins entry gets its own row, so duplicates in the catalog are all listed.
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
        // Everything that is neither premium nor coins lands here, each with the look returned by
        // productLook for its id.
        val other = products.filterNot { it.optString("id") in setOf("premium_30d", "black_coins") }
        if (other.isNotEmpty()) {
            ui.attach(page, ui.section("Сборки и обучение"), 22)
            other.forEachIndexed { index, product ->
                val look = productLook(product.optString("id"))
                ui.attach(page, ui.item(
                    product.getString("title"), look.description, look.icon,
                    look.tint, trailing = priceOf(product),
                ) { if (!busy) showProduct(product) }, if (index == 0) 12 else 10)
            }
        }
    }


    // Builds the premium offer card: crown chip, title, description, optional price and the buy button.
    private fun premiumHero(product: JSONObject): View {
        val panel = ui.column().apply {
            background = ui.accentGradient()
            setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(18))
        }
        panel.addView(ui.row().apply {
            addView(ui.chip(R.drawable.neizzir_shop_ic_crown, ui.accent, size = 56))
            addView(
                ui.column().apply {
                    ui.attach(this, ui.badge("PREMIUM", ui.accent), wrap = true)
                    ui.attach(this, ui.heading("30 дней доступа", 19), top = 6)
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = ui.dp(14) }
            )
        })
        ui.attach(
            panel,
            ui.label("Для себя или в подарок другу — ключ начислится автоматически после оплаты.", 12, color = 0xB0FFFFFF.toInt()),
            top = 14
        )
        priceOf(product)?.let { ui.attach(panel, ui.heading(it, 22, ui.accent), top = 12) }
        ui.attach(
            panel,
            ui.action("Оформить Premium", NeizzirShopViews.Style.PRIMARY, R.drawable.neizzir_shop_ic_crown) {
                if (!busy) showProduct(product)
            },
            top = 16
        )
        return panel
    }

    /**
     * `last` refills the inputs when returning from the quote screen through back or "Изменить
     * заказ". A fresh CheckoutForm starts self-purchase with 50 units.
     */
    private fun showProduct(
        product: JSONObject,
        last: CheckoutForm = CheckoutForm()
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

        // A shared holder that the recipient switch updates, so the pay handler reads the current
        // toggle state, not the value at build time.
        val gift = Ref.BooleanRef().apply { element = last.gift }
        // These stay null for products without that section. The pay handler reads them with ?.
        // and toStringOrEmpty, so missing fields become "".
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
            // Limited to 12 characters with capitals forced, matching the exact length checked on
            // pay.
            val field = input("Ключ получателя (12 символов)", last.recipient, 12, caps = true)
            recipient = field
            ui.attach(section, field, 12)
            // Перерисовывает выбор получателя при каждом переключении.
            updateRecipient(type, gift, field, key)
            ui.attach(page, section, 12)
        }

        if (id == "black_coins") {
            ui.attach(page, ui.section("Зачисление · NEIZZIR DM"), 22)
            val section = ui.card()
            val players = input("Точный никнейм в игре", last.nickname, 24)
            // A numeric keyboard with at most 5 digits allows up to 99999; the 50..10 000 range is
            // enforced only when a payment method is tapped.
            val value = input("Количество BC", last.units, 5, number = true)
            nickname = players
            units = value
            ui.attach(section, ui.label("Игрок", 12, true, ui.muted))
            ui.attach(section, players, 8)
            ui.attach(section, ui.label("Количество", 12, true, ui.muted), 14)
            ui.attach(section, value, 8)
            val suggestions = ui.row()
            // Each preset writes its amount into the quantity field and moves the cursor to the
            // end.
            listOf(100, 500, 1000, 5000).forEachIndexed { index, amount ->
                val button = ui.label(amount.toString(), 13, true, ui.notice)
                button.gravity = Gravity.CENTER
                button.minHeight = ui.dp(36)
                button.background = ui.ripple(ui.alpha(ui.notice, 20), 10)
                button.contentDescription = "$amount BC"
                button.isClickable = true
                button.setOnClickListener {
                    value.setText(amount.toString())
                    value.setSelection(value.length())
                }
                // Equal weights split the row width evenly across the four presets; every preset
                // after the first gets a start margin.
                val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                if (index > 0) params.marginStart = ui.dp(8)
                suggestions.addView(button, params)
            }
            ui.attach(section, suggestions, 10)
            ui.attach(section, ui.label("От 50 до 10 000 BC", 12, color = ui.subtle), 10)
            ui.attach(page, section, 12)
        }

        ui.attach(page, ui.section("Способ оплаты"), 22)
        // Methods with id "platega" are never offered. getJSONArray throws if the product has no
        // methods array.
        val methods = product.getJSONArray("methods").objects().filterNot { it.optString("id") == "platega" }
        methods.forEachIndexed { index, method ->
                val itemId = method.getString("id")
                val title = method.getString("title")
                // Known method ids get their own caption, icon and tint; any other id falls back
                // to a generic payment-page row.
                val (description, icon, tint) = when (itemId) {
                    "pally" -> Triple("Оплата в рублях", R.drawable.neizzir_shop_ic_card, ui.blue)
                    "cryptobot" -> Triple("Веб-кошелёк", R.drawable.neizzir_shop_ic_wallet, ui.cyan)
                    else -> Triple("Страница оплаты", R.drawable.neizzir_shop_ic_card, ui.accent)
                }
                val view = ui.item(title, description, icon, tint) {
                    if (busy) return@item
                    // Snapshot of the inputs at tap time. It is passed on so the quote screen can
                    // restore them.
                    val form = CheckoutForm(
                        gift.element,
                        recipient?.text.toStringOrEmpty(),
                        nickname?.text.toStringOrEmpty(),
                        units?.text.toStringOrEmpty()
                    )
                    // units defaults to 1 and is overwritten only for coins.
                    val request = JSONObject()
                        .put("product", id)
                        .put("method", itemId)
                        .put("units", 1)
                    if (id == "premium_30d") {
                        // For a gift, the friend's key is trimmed and upper-cased, so " abcd... "
                        // is accepted when 12 characters remain. For self-purchase, the key saved
                        // by the launcher login is used instead.
                        val target = if (gift.element) {
                            form.recipient.trim().uppercase()
                        } else {
                            KeyManager.readSavedKey(requireContext())
                        }
                        // Any length other than 12 stops here; the message depends on which source
                        // was checked.
                        if (target.length != 12) {
                            showError(
                                if (gift.element) {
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
                        // Non-numeric input gives null and is rejected. Bounds are inclusive: 49
                        // fails, while 50 and 10000 pass.
                        val count = form.units.toIntOrNull()
                        if (count == null || count !in 50..10_000) {
                            showError("Укажите точный игровой ник и количество от 50 до 10 000 BC.")
                            return@item
                        }
                        // The trimmed nickname must be 3 to 24 characters. Both coin checks show
                        // the same message.
                        if (form.nickname.trim().length !in 3..24) {
                            showError("Укажите точный игровой ник и количество от 50 до 10 000 BC.")
                            return@item
                        }
                        request.put("nickname", form.nickname.trim()).put("units", count)
                    }
                    // The keyboard is hidden before the spinner appears. The quote request then
                    // runs as a task carrying the form and the request body.
                    hideKeyboard()
                    runTask("Проверяем условия заказа") {
                        requestQuote(product, form, title, request)
                    }
                }
            ui.attach(page, view, if (index == 0) 12 else 10)
        }
    }


    /**
     * Draws the confirmation receipt. The back button and "Изменить заказ" both return to
     * showProduct with the saved form.
     */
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
        // The recipient key hint comes from the server quote, not from what the user typed.
        quote.readString("target_hint")?.let {
            ui.attach(receipt, ui.detail("Ключ получателя", it), 10)
        }
        body.readString("nickname")?.let { ui.attach(receipt, ui.detail("Игрок", it), 10) }
        // The quantity line appears only for coin orders, the only ones whose body carries a
        // nickname.
        if (body.has("nickname")) {
            ui.attach(receipt, ui.detail("Количество", body.getInt("units").toString() + " BC"), 10)
        }
        ui.attachLine(receipt)
        ui.attach(
            receipt,
            ui.row().apply {
                addView(ui.label("К оплате", 14, true, ui.muted), LinearLayout.LayoutParams(0, -2, 1f))
                addView(ui.heading(money(quote), 24, ui.accent))
            },
            14
        )
        ui.attach(page, receipt, 2)
        if (body.optString("method") == "cryptobot") ui.attach(page, note("Для входа в веб-кошелёк Crypto Pay может понадобиться Telegram."), 12)
        attachFooter(ui.action("Создать счёт", NeizzirShopViews.Style.PRIMARY) {
            if (busy) return@action
            // The key is added once to this body object. Tapping again after going back, or
            // restoring the saved draft, sends the same request_key.
            if (!body.has("request_key")) body.put("request_key", UUID.randomUUID().toString())
            // The draft is saved before the request, so if creation fails, the catalog offers
            // "Восстановить заказ" with this body.
            api.saveDraft(body)
            createOrder(body)
        })
        attachFooter(ui.action("Изменить заказ") { if (!busy) showProduct(product, form) })
    }

    private fun createOrder(body: JSONObject) {
        // The draft is cleared only after the POST succeeds and the order id is remembered. A
        // failure leaves the draft for a later retry.
        runTask("Создаём счёт") {
            val order = api.call("POST", "/orders", body)
            api.rememberOrder(order.getString("id"))
            api.saveDraft(null)
            showOrder(order)
        }
    }

    // Rebuilds the recipient switch; the key field is shown only for gifts.
    internal fun updateRecipient(choices: LinearLayout, gift: Ref.BooleanRef, field: EditText, hint: TextView) {
        // The selected segment follows gift.element; taps go to the handler built by
        // recipientChooser. The key field is hidden for self-purchase, and the hint text changes
        // with the mode.
        choices.removeAllViews()
        choices.addView(
            ui.segmented(listOf("Себе", "В подарок"), if (gift.element) 1 else 0, recipientChooser(gift, choices, field, hint)),
            LinearLayout.LayoutParams(-1, -2)
        )
        field.visibility = if (gift.element) View.VISIBLE else View.GONE
        hint.text = if (gift.element) "Введите ключ друга. Premium будет начислен на этот ключ." else "Premium будет начислен на ключ, с которым вы вошли в лаунчер."
    }

    /**
     * Draws one order. Because resetPage clears currentOrder, the new order must be assigned after
     * it, as done below.
     */
    internal fun showOrder(order: JSONObject, keepScroll: Boolean = false) {
        resetPage(keepScroll)
        val fromHistory = selectHistory
        // selectHistory is read before any change, so the back action matches the screen the order
        // was opened from.
        setBack("Заказ", orderAction(fromHistory))
        currentOrder = order
        val id = order.getString("id")
        // Every displayed order becomes the remembered last order behind the catalog shortcut.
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
            // The divider is drawn only when a recipient hint or a nickname line follows it.
            if (order.readString("target_hint") != null || order.readString("nickname") != null) ui.attachLine(this)
            order.readString("target_hint")?.let { ui.attach(this, ui.detail("Ключ получателя", it), 12) }
            // getInt throws if an order has a nickname but no units.
            order.readString("nickname")?.let { ui.attach(this, ui.detail("Игрок", "$it · ${order.getInt("units")} BC"), 10) }
            result?.readString("message")?.let { ui.attach(this, ui.label(it, 13, color = ui.muted), 14) }
        }.also { ui.attach(page, it, 2) }
        // The pay button appears only for an https checkout link while the order is pending or
        // creating.
        order.readString("checkout")?.let { checkout ->
            if (checkout.startsWith("https://") && state in setOf("pending", "creating")) {
                attachFooter(ui.action("Оплатить в браузере", NeizzirShopViews.Style.PRIMARY, R.drawable.neizzir_shop_ic_card) { if (!busy) open(checkout) })
            }
        }
        // The recheck button appears for every state in updatingStates, and also for cancelled and
        // review. runTask ignores the tap while busy.
        if (state in updatingStates || state == "cancelled" || state == "review") {
            attachFooter(ui.action("Проверить статус", NeizzirShopViews.Style.SECONDARY, R.drawable.neizzir_shop_ic_history) { refreshOrder() })
        }
        // The key block appears only when own_key is true and the result carries a non-blank key.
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
                    setTextIsSelectable(true)
                    background = ui.rounded(ui.alpha(ui.background, 179), 12, ui.stroke)
                    setPadding(ui.dp(12), ui.dp(14), ui.dp(12), ui.dp(14))
                }, 14)
                ui.attach(this, ui.row().apply {
                    addView(ui.action("Копировать", NeizzirShopViews.Style.SECONDARY, R.drawable.neizzir19_ic_copy) { copy(key) }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(ui.action("Активировать", NeizzirShopViews.Style.PRIMARY) { if (!busy) activate(key) }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(8) })
                }, 12)
            }.also { ui.attach(page, it, 12) }
        }
        // A missing or empty links array shows no materials section. Each link goes through open,
        // which rejects anything but https.
        result?.optJSONArray("links")?.objects().orEmpty().takeIf { it.isNotEmpty() }?.let { links ->
            ui.attach(page, ui.section("Материалы"), 22)
            links.forEachIndexed { index, link ->
                ui.attach(page, ui.item(link.getString("title"), "Открыть материалы", R.drawable.neizzir_shop_ic_link, ui.purple) { open(link.getString("url")) }, if (index == 0) 12 else 10)
            }
        }
        // Only pending, creating and unknown orders can have their wait cancelled. The id is
        // forgotten after the cancel call returns.
        if (state in waitingStates) {
            ui.attach(page, ui.action("Отменить ожидание", NeizzirShopViews.Style.DANGER) {
                runTask("Отменяем ожидание") {
                    cancelOrder(id)
                    api.forgetOrder(id)
                }
            }, 12)
        }
        ui.attach(page, ui.label("Заказ $id", 11, color = ui.hint).apply {
            gravity = Gravity.CENTER
            setTextIsSelectable(true)
        }, 16)
        // Polling starts only after the screen is drawn and currentOrder is set, because the loop
        // compares ids against it.
        if (state in updatingStates) schedulePoll(id)
    }

    // Waits, then keeps retrying every 8 seconds until the dialog is idle and still shows the same order.
    internal fun schedulePoll(id: String) {
        // Any previous poll was already cancelled by resetPage at the start of showOrder.
        polling = lifecycleScope.launch {
            delay(8000L)

            while (true) {
                val order = currentOrder
                // A refresh is skipped while paused, while another task runs, or after the user
                // has moved to another order or screen; in those cases the loop waits another 8
                // seconds.
                if (isResumed && !busy && order?.optString("id") == id) {
                    // Silent, so a background check shows no spinner.
                    refreshOrder(false)
                    break
                }

                delay(8000L)
            }
        }
    }

    private fun refreshOrder(interactive: Boolean = true) {
        // Returns when no order is shown, for example after resetPage.
        val id = currentOrder?.optString("id") ?: return
        runTask(message = "Проверяем оплату", silent = !interactive, onFailure = {
            polling?.cancel()
            // A failed background check polls again; runTask shows the error of a user-started one.
            RefreshOrderPollAction(interactive, this, id)()
        }) {
            fetchOrderAndShow(interactive, id)
        }
    }

    /**
     * Maps a server state to caption, color and icon. creating and unknown share a caption. Any
     * unlisted state, such as "pending", falls to the else branch and reads "Ожидаем оплату".
     */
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

    // Loads the user's purchase history and builds the cards for orders, verification and legacy purchases.
    internal fun loadHistory() = runTask("Загружаем покупки") {
        // The request runs before any view changes, so a failed load leaves the previous screen in
        // place.
        val payload = api.call("GET", "/orders")
        selectHistory = true
        updateNavigation()
        setBack("Мои покупки")
        resetPage()
        val orders = payload.getJSONArray("orders").objects()
        // The legacy list is optional; a missing array counts as empty.
        val legacy = payload.optJSONArray("legacy")?.objects().orEmpty()
        // The empty card appears only when both lists are empty.
        if (orders.isEmpty() && legacy.isEmpty()) {
            val empty = ui.card().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(ui.dp(20), ui.dp(28), ui.dp(20), ui.dp(28))
            }
            empty.addView(ui.chip(R.drawable.neizzir_shop_ic_bag, ui.muted, 56))
            ui.attach(empty, ui.label("Здесь пока нет покупок", 16, true).apply { gravity = Gravity.CENTER }, top = 14)
            ui.attach(empty, ui.label("Заказы из лаунчера появятся после оформления.", 12, color = ui.subtle).apply { gravity = Gravity.CENTER }, top = 4)
            ui.attach(empty, ui.action("Перейти в каталог", NeizzirShopViews.Style.TINTED, onClick = LoadHistoryOpenCatalogAction(this)), top = 16)
            ui.attach(page, empty, top = 2)
        }
        if (orders.isNotEmpty()) {
            ui.attach(page, ui.section("В лаунчере"), top = 4)
            orders.forEachIndexed { index, order ->
                val status = orderStatus(order.getString("state"))
                val look = productLook(order.optString("product"))
                ui.attach(page, ui.item(order.getString("title"), status.title, look.icon, look.tint, status.color, money(order)) {
                    // Only pending, paying and paid orders open on tap; a tap in any other state
                    // does nothing.
                    when (order.getString("state")) {
                        "pending", "paying" -> LoadHistoryOrderAction(this, order)()
                        "paid" -> LoadHistoryOrderAction(this, order)()
                    }
                }, if (index == 0) 12 else 10)
            }
        }
        // optBoolean returns false for a missing key, so an absent "verified" also shows the
        // verification card.
        if (payload.optBoolean("verified") == false) {
            val verification = ui.card()
            verification.addView(ui.headline(R.drawable.neizzir19_ic_tg, ui.blue, "Покупки в Telegram", "Подтвердите аккаунт, чтобы увидеть прежние покупки в ботах."))
            ui.attach(verification, ui.action("Подтвердить аккаунт", NeizzirShopViews.Style.SECONDARY, R.drawable.neizzir19_ic_tg) {
                // The page is emptied before the verification action runs.
                page.removeAllViews()
                LoadHistoryVerifyAction(this)()
            }, top = 14)
            ui.attach(page, verification, top = if (page.childCount > 0) 16 else 2)
        }
        if (legacy.isNotEmpty()) {
            ui.attach(page, ui.section("Покупки в ботах"), top = 22)
            legacy.forEachIndexed { index, purchase ->
                val productId = purchase.optString("product_id")
                // The title comes from the cached catalog when possible. Otherwise a "donate_" id
                // such as "donate_500" reads "Black Coins" and any other id shows as is.
                val title = catalog?.objects()?.firstOrNull { it.optString("id") == productId }?.optString("title")
                    ?: if (productId.startsWith("donate_")) "Black Coins" else productId
                val look = productLook(if (productId.startsWith("donate_")) "black_coins" else productId)
                val card = ui.card()
                card.addView(ui.headline(look.icon, look.tint, title, money(purchase, "amount")))
                // The access-restore button appears only for neizzir_ builds and course_forever.
                if (productId.startsWith("neizzir_") || productId == "course_forever") {
                    ui.attach(card, ui.action("Получить доступ", NeizzirShopViews.Style.TINTED, onClick = LoadHistoryRestoreAction(this, purchase)), top = 14)
                }
                ui.attach(page, card, top = if (index == 0) 12 else 10)
            }
        }
    }

    /**
     * Branch order matters: donate_ ids take the coin look before the neizzir_ check. Specific
     * neizzir_ ids get fixed tints, other neizzir_ ids get pink, and a blank id gets the bag icon.
     */
    private fun productLook(id: String): ProductLook = when {
        id == "premium_30d" -> ProductLook(R.drawable.neizzir_shop_ic_crown, ui.accent, "30 дней Premium")
        id == "black_coins" || id.startsWith("donate_") -> ProductLook(R.drawable.neizzir_shop_ic_coins, ui.notice, "Пополнение баланса · NEIZZIR DM")
        id.startsWith("neizzir_") -> ProductLook(R.drawable.neizzir20_ic_nav_builds, when(id){"neizzir_blue"->-0x635901;"neizzir_azure"->-0x7E2301;"neizzir_gray"->-0x372E25;"neizzir_fiol"->-0x254E01;else->ui.pink}, "Игровая сборка")
        id.isBlank() -> ProductLook(R.drawable.neizzir_shop_ic_bag, ui.accent, "Покупка")
        else -> ProductLook(R.drawable.neizzir_shop_ic_school, ui.purple, "Обучающие материалы")
    }
    /**
     * Returns null when the price is missing, blank or the text "null", so callers skip the price
     * line.
     */
    private fun priceOf(product: JSONObject): String? = if (product.readString("price") == null) null else money(product)

    private fun note(message: String): View = ui.row().apply {
        gravity = Gravity.TOP
        background = ui.rounded(ui.field, 12)
        setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
        addView(ui.icon(R.drawable.neizzir19_ic_info, ui.muted, 18), LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)))
        addView(ui.label(message, 12, false, ui.muted), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = ui.dp(10) })
    }

    /**
     * Number mode uses a digit keyboard. caps forces capitals without suggestions, and plain text
     * only drops suggestions. The length filter cuts input at maxLength.
     */
    private fun input(hintText: String, initial: String, maxLength: Int, number: Boolean = false, caps: Boolean = false): EditText = EditText(requireContext()).apply {
        hint = hintText
        contentDescription = hintText
        isSingleLine = true
        inputType = if (number) InputType.TYPE_CLASS_NUMBER else if (caps) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
        setText(initial)
        setTextColor(ui.text); setHintTextColor(ui.hint); typeface = ResourcesCompat.getFont(requireContext(), R.font.muller_bold); textSize = 14f; minHeight = ui.dp(48)
        setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10))
        background = ui.rounded(ui.field, 12)
        // Focus redraws the background with an accent stroke; losing focus removes it.
        setOnFocusChangeListener { _, focused -> background = ui.rounded(ui.field, 12, if (focused) ui.alpha(ui.accent, 0x80) else null) }
    }

    /**
     * Numeric amounts lose trailing zeros and use a comma: "150.00" becomes "150 ₽" for RUB, and
     * "99.50" becomes "99,5 ₽". XTR shows as Stars, and other codes are appended as is. A missing
     * currency leaves a trailing space that trim removes. Non-numeric amounts are kept unchanged;
     * a missing amount gives "Сумма не указана".
     */
    private fun money(value: JSONObject, field: String = "price"): String = value.readString(field)?.let { amount ->
        val normalized = amount.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString()?.replace('.', ',') ?: amount
        "$normalized ${when (value.readString("currency")) { "RUB" -> "₽"; "XTR" -> "Stars"; else -> value.readString("currency").orEmpty() }}".trim()
    } ?: "Сумма не указана"

    private fun activate(key: String) {
        // Activation is refused unless the purchased key equals the key saved by the launcher
        // login.
        if (key != KeyManager.readSavedKey(requireContext())) {
            showError("Войдите в лаунчер с ключом покупки, чтобы активировать Premium.")
            return
        }
        // Any earlier KeyManager is cleared before a new one replaces it.
        keyManager?.clear()
        keyManager = KeyManager(requireActivity()).apply {
            // Both callbacks check that the fragment still has a context or is still added, so a
            // late result after dismissal shows nothing.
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
        // Does nothing when no view in the dialog has focus.
        val focused = dialog?.currentFocus ?: return
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(focused.windowToken, 0)
        focused.clearFocus()
    }

    internal fun open(url: String): Boolean {
        val uri = Uri.parse(url)
        // Only https links with a host are opened; anything else returns false without a message.
        if (uri.scheme != "https" || uri.host.isNullOrBlank()) return false
        // Returns true once the intent starts. A device without a browser gets an error message
        // and false.
        return try { startActivity(Intent(Intent.ACTION_VIEW, uri)); true } catch (_: ActivityNotFoundException) { showError("Установите браузер, чтобы открыть ссылку."); false }
    }

    // ── Status / feedback ─────────────────────────────────────────

    internal fun showError(message: String, retry: (() -> Unit)? = null) {
        // Replaces whatever the status bar held, including a task spinner.
        statusBar.removeAllViews()
        val box = ui.column().apply {
            background = ui.rounded(ui.alpha(ui.error, 20), 14, ui.alpha(ui.error, 64))
            setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12))
        }
        val row = ui.row().apply { gravity = Gravity.TOP }
        row.addView(
            ui.icon(R.drawable.neizzir20_ic_warning, ui.error, 18),
            LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)),
        )
        row.addView(
            ui.label(message, 13, color = -0x35a5b),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).also { it.marginStart = ui.dp(10) },
        )
        box.addView(row)
        // A retry button is added only when a retry action is given.
        if (retry != null) {
            ui.attach(
                box,
                ui.action("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c", NeizzirShopViews.Style.DANGER, onClick = retry),
                top = 10,
            )
        }
        ui.attach(statusBar, box, top = 12)
    }

    /**
     * Runs [block] on a job of the lifecycle scope, so it is cancelled with the screen.
     * [onFailure] runs when [block] fails (see runTaskBody).
     */
    internal fun runTask(
        message: String,
        silent: Boolean = false,
        onFailure: () -> Unit = {},
        block: suspend () -> Unit,
    ) {
        // A call made while busy is dropped, not queued.
        if (busy) return
        busy = true
        // A silent task leaves the status bar as it was, so an earlier error stays visible during
        // background polling.
        if (!silent) {
            statusBar.removeAllViews()
            val box = ui.row().apply {
                background = ui.rounded(ui.alpha(ui.accent, 16), 12)
                setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
            }
            box.addView(
                ProgressBar(requireContext()).apply { indeterminateTintList = ui.spinnerColor() },
                LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)).also {
                    it.marginEnd = ui.dp(10)
                },
            )
            box.addView(ui.label(message, 12, strong = true, color = ui.accent))
            ui.attach(statusBar, box, top = 12)
        }
        // The job is kept in `task` so onDestroyView can cancel it.
        task = lifecycleScope.launch { runTaskBody(message, silent, onFailure, block) }
    }

    // ── Data helpers ──────────────────────────────────────────────

    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).map { getJSONObject(it) }

    // Blank values and the literal "null" count as missing.
    private fun JSONObject.readString(key: String): String? = optString(key).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Null text becomes "", so checks on absent inputs fail instead of throwing.
     */
    private fun CharSequence?.toStringOrEmpty(): String = this?.toString().orEmpty()

    private data class OrderStatus(val title: String, val color: Int, val icon: Int)

    /** How a product is drawn: an icon with a tint, and its description. */
    private data class ProductLook(val icon: Int, val tint: Int, val description: String)

    /**
     * Holds the raw checkout inputs between the form and the quote screen. units stays text as
     * typed, and its default "50" is the lowest accepted amount.
     */
    internal data class CheckoutForm(
        val gift: Boolean = false,
        val recipient: String = "",
        val nickname: String = "",
        val units: String = "50",
    )

    companion object {
        private const val TAG = "neizzir_shop"

        // States in which the user may cancel waiting.
        private val waitingStates = setOf("pending", "creating", "unknown")
        // States that trigger polling, onResume rechecks and the status button: the waiting states
        // plus paid and access.
        internal val updatingStates = waitingStates + setOf("paid", "access")
        private const val PREMIUM = "premium_30d"
        private const val BC = "black_coins"

        // Shows at most one dialog. It returns when the fragment manager has already saved state,
        // since showing then would throw, or when a fragment with the tag is already present.
        fun show(activity: FragmentActivity) {
            val manager = activity.supportFragmentManager
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            NeizzirShopDialog().show(manager, TAG)
        }
    }
}
