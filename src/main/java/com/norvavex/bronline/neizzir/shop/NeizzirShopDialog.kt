package com.norvavex.bronline.neizzir.shop

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.KeyManager
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject

// Dialog fragment that builds the shop window, sizes it, and starts or stops its loading
// and polling work with the fragment lifecycle.
class NeizzirShopDialog : DialogFragment() {

    private lateinit var api: NeizzirShopClient
    private lateinit var ui: NeizzirShopViews

    private lateinit var headerLead: LinearLayout
    private lateinit var headerSubtitle: TextView
    private lateinit var navigation: LinearLayout
    private lateinit var statusBar: LinearLayout
    private lateinit var footer: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var page: LinearLayout

    private var keyManager: KeyManager? = null
    private var task: Job? = null
    private var polling: Job? = null
    private var busy = false

    private var catalog: JSONArray? = null
    private var currentOrder: JSONObject? = null
    private var refreshHistoryOnReturn = false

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
                    headerSubtitle = ui.label("NEIZZIR", 11, muted = ui.muted).apply {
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

        // Must run after the header is built, since it fills headerLead and headerSubtitle.
        setBack(null)

        navigation = ui.row()
        ui.attach(root, navigation, top = 16)
        updateNavigation()

        statusBar = ui.column()
        ui.attach(root, statusBar)

        page = ui.column().apply { setPadding(0, 0, 0, ui.dp(12)) }
        scroll = ScrollView(requireContext()).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(page)
        }
        // Height 0 with weight 1 gives the scroll all space left between the status bar and the
        // footer.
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
            // Transparent window so only the root's own background is drawn.
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    override fun onStart() {
        super.onStart()
        val metrics = resources.displayMetrics
        // Width is the screen width minus ui.dp(24), capped at ui.dp(720); height is 94% of the
        // screen, so a 2000 px tall screen gives 1880 px.
        dialog?.window?.setLayout(
            (metrics.widthPixels - ui.dp(24)).coerceAtMost(ui.dp(720)),
            (metrics.heightPixels * 0.94f).toInt()
        )
        // Loads only when no catalog is held and no task is running. onDestroyView clears the
        // catalog, so a rebuilt view loads it again.
        if (catalog == null) if (!busy) loadCatalog()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before loading, so history reloads once per return. It also takes
        // priority over the order refresh below on that resume.
        if (refreshHistoryOnReturn) {
            refreshHistoryOnReturn = false
            loadHistory()
            return
        }
        val state = currentOrder?.optString("state")
        // Only orders whose state is still changing are refreshed, and never while another task is
        // busy.
        if (state != null) if (state in updatingStates) {
            if (!busy) refreshOrder()
        }
    }

    override fun onStop() {
        // Polling stops while the dialog is hidden. onResume can refresh the order again.
        polling?.cancel()
        super.onStop()
    }

    override fun onDestroyView() {
        // Stops work tied to this view and drops the catalog so the next view starts fresh.
        task?.cancel()
        polling?.cancel()
        keyManager?.clear()
        catalog = null
        super.onDestroyView()
    }

    private fun setBack(subtitle: String?, back: (() -> Unit)? = null) {
        headerSubtitle.text = subtitle?.let { "NEIZZIR · $it" } ?: "NEIZZIR · оплата в лаунчере"
        headerLead.removeAllViews()

        // With no back action the lead slot shows the bag chip, and the back button ignores taps
        // while busy.
        if (back == null) {
            headerLead.addView(ui.chip(R.drawable.neizzir_shop_ic_bag, ui.accent))
            return
        }

        val button = ui.roundButton(R.drawable.neizzir19_ic_arrow_back, "Назад") {
            if (!busy) back()
        }
        headerLead.addView(button, LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)))
    }

    companion object {
        private const val TAG = "neizzir_shop"

        private val waitingStates = setOf("pending", "creating", "unknown")
        /**
         * Contains every waiting state plus paid and access.
         */
        private val updatingStates = waitingStates + setOf("paid", "access")
        private const val PREMIUM = "premium_30d"
        private const val BC = "black_coins"

        fun show(activity: FragmentActivity) {
            val manager = activity.supportFragmentManager
            // Showing after state is saved would throw IllegalStateException. The tag check
            // prevents a second copy.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            NeizzirShopDialog().show(manager, TAG)
        }
    }
}
