package com.norvavex.bronline.neizzir.shop

import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.norvavex.bronline.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Shop dialog.
 */
class NeizzirShopDialog : DialogFragment() {

    companion object {
        fun show(activity: FragmentActivity) {
            val manager = activity.supportFragmentManager
            // The tag guard keeps it to a single instance.
            if (manager.isStateSaved) return
            if (manager.findFragmentByTag("neizzir_shop") != null) return
            NeizzirShopDialog().show(manager, "neizzir_shop")
        }
    }

    private lateinit var ui: NeizzirShopViews
    private lateinit var statusBar: LinearLayout
    private var task: Job? = null
    private var busy = false

    // ── Status / feedback ─────────────────────────────────────────

    private fun showError(message: String, retry: (() -> Unit)? = null) {
        // The status bar holds one panel at a time, so this error replaces any progress row.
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
        if (retry != null) {
            ui.attach(
                box,
                ui.action("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c", NeizzirShopViews.Style.DANGER, onClick = retry),
                topMargin = 10,
            )
        }
        ui.attach(statusBar, box, topMargin = 12)
    }

    /**
     * Runs [block] on a job of the lifecycle scope, so it is cancelled with the screen.
     * [onFailure] runs when [block] fails.
     */
    private fun runTask(
        label: String,
        silent: Boolean = false,
        onFailure: () -> Unit = {},
        block: suspend () -> Unit,
    ) {
        // Only one task runs at a time. A call made while another is running is dropped, not
        // queued, and its onFailure never runs.
        if (busy) return
        busy = true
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
            box.addView(ui.label(label, 12, bold = true, color = ui.accent))
            ui.attach(statusBar, box, topMargin = 12)
        }
        task = lifecycleScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that closing the screen ends the job quietly instead
                // of showing an error. The finally block still resets busy.
                throw e
            } catch (e: Throwable) {
                // The error panel needs the fragment to be attached. onFailure runs whether or not
                // the panel was drawn. An exception with no message shows the task label instead.
                if (isAdded && !silent) showError(e.message ?: label)
                onFailure()
            } finally {
                // This is reset on every outcome, cancellation included, so a finished or
                // cancelled task never blocks the next one.
                busy = false
            }
        }
    }

    // ── Data helpers ──────────────────────────────────────────────

    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).map { getJSONObject(it) }

    // Blank values and the literal "null" count as missing.
    private fun JSONObject.readString(key: String): String? = optString(key).takeIf { it.isNotBlank() && it != "null" }

    private fun CharSequence?.toStringOrEmpty(): String = this?.toString().orEmpty()

    private data class OrderStatus(val title: String, val color: Int, val icon: Int)

    /** How a product is drawn: an icon with a tint, and its description. */
    private data class ProductLook(val icon: Int, val tint: Int, val description: String)

    private data class CheckoutForm(
        val gift: Boolean = false,
        val recipient: String = "",
        val nickname: String = "",
        val units: String = "50",
    )
}
