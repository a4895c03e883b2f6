package com.norvavex.bronline.neizzir.fragments.custom.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.CustomOperations
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirFonts
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.network.NetworkRuntime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

object CustomStockDialog {

    private const val COLOR_DIALOG = "#121217"
    private const val COLOR_DIALOG_STROKE = "#1AFFFFFF"
    private const val COLOR_PANEL = "#1A1A1F"
    private const val COLOR_PANEL_STROKE = "#2D2D35"
    private const val COLOR_ACCENT = "#00E5CC"
    private const val COLOR_ACCENT_FILL = "#1A00E5CC"
    private const val COLOR_ACCENT_STROKE = "#3300E5CC"
    private const val COLOR_CHEVRON = "#404040"
    private const val COLOR_TEXT = "#FFFFFF"

    // Keyed by the Custom tab's chip names.
    val categories = mapOf(
        "Прицелы" to "scopes",
        "Кровь" to "blood",
        "Кнопки" to "buttons",
        "GunPack" to "gunpuck",
        "Попадания" to "sounds",
        "Стрельба" to "genrl",
        "Шрифты" to "fonts",
        "Небо" to "sky",
        "Листва" to "foliage",
        "Карта" to "map",
        "TCP" to "tcp",
        "Models" to "models",
        "Скины" to "skins",
        "Аксессуары" to "accessories",
        "Анимации" to "anim",
    )

    /**
     * Builds the reset flow for one category id. Categories other than skins and accessories skip
     * any choice and reset the whole section at once, with no confirmation dialog. For the two
     * that allow a target, the target list is fetched on the IO dispatcher, and any failure is
     * shown as a long toast. On success, a picker opens on the main thread.
     */
    fun show(context: Context, category: String) {
        // Only skins and accessories let the user pick a single target to reset.
        val needsTarget = category == "skins" || category == "accessories"
        if (!needsTarget) {
            resetStock(context, category, all = true)
            return
        }
        NetworkRuntime.applicationScope.launch(Dispatchers.IO) {
            // runCatching keeps a failed fetch from escaping the coroutine, so the error can be
            // reported on the main thread instead.
            val result = runCatching { CustomAccess.targets(context, category) }
            withContext(Dispatchers.Main) {
                result.exceptionOrNull()?.let { NeizzirToast.show(context, it.message, Toast.LENGTH_LONG) }
                result.onSuccess { targets ->
                    val titles = mutableListOf("Весь раздел")
                    for (i in 0 until targets.length()) {
                        titles += targets.getJSONObject(i).getString("title")
                    }
                    // Row 0 resets the whole section, the rest map to targets[index - 1].
                    showTargetsDialog(context, "Сбросить на сток", titles) { index ->
                        if (index == 0) {
                            resetStock(context, category, all = true)
                        } else {
                            resetStock(context, category, target = targets.getJSONObject(index - 1).getString("id"))
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a stock reset through CustomOperations.install and blocks the UI with a busy dialog
     * until it finishes. The request is a JSON object with action "stock", the category, the all
     * flag and the target id. show passes either all = true or a target id, never both.
     */
    private fun resetStock(context: Context, category: String, target: String = "", all: Boolean = false) {
        val progress = LauncherDialogHelper.createBusyDialog(
            context,
            "Сброс на сток",
            "Восстановление штатных ресурсов…",
        )
        // The busy dialog is shown on the calling thread before the coroutine starts, so it is
        // already visible while install runs on IO.
        progress.show()
        NetworkRuntime.applicationScope.launch(Dispatchers.IO) {
            val result = runCatching {
                CustomOperations.install(
                    context,
                    org.json.JSONObject()
                        .put("category", category)
                        .put("action", "stock")
                        .put("all", all)
                        .put("target", target),
                )
            }
            // Dialog and toast calls must run on the main thread, so the result is handled after
            // switching back from IO.
            withContext(Dispatchers.Main) {
                progress.dismiss()
                // If install threw an exception, its message is shown; otherwise the fixed success
                // text is shown.
                val message = result.exceptionOrNull()?.message
                    ?: "Сток сохранён. Применится при запуске игры"
                NeizzirToast.show(context, message, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Shows a custom card dialog that lists items and reports the tapped row index to onSelected.
     */
    private fun showTargetsDialog(
        context: Context,
        title: String,
        items: List<String>,
        onSelected: (Int) -> Unit,
    ) {
        // The dialog is created before its content so the row and cancel click listeners can
        // capture it and dismiss it.
        val dialog = AlertDialog.Builder(context).create()
        val listView = ListView(context).apply {
            adapter = ResetTargetAdapter(context, items)
            divider = ColorDrawable(Color.TRANSPARENT)
            // The transparent divider works as an 8dp gap between the rounded rows, and the
            // transparent selector leaves press feedback to each row's ripple.
            dividerHeight = dp(context, 8)
            selector = ColorDrawable(Color.TRANSPARENT)
            cacheColorHint = Color.TRANSPARENT
            overScrollMode = View.OVER_SCROLL_NEVER
            // With clipToPadding off, rows scroll through the bottom padding instead of being cut
            // off at it.
            clipToPadding = false
            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            setPadding(dp(context, 14), 0, dp(context, 14), dp(context, 2))
            setOnItemClickListener { _, _, position, _ ->
                dialog.dismiss()
                onSelected(position)
            }
        }
        val cancel = TextView(context).apply {
            text = "Отмена"
            gravity = Gravity.CENTER
            textSize = 14f
            maxLines = 1
            includeFontPadding = false
            typeface = NeizzirFonts.bold(context)
            setTextColor(Color.parseColor(COLOR_TEXT))
            background = panel(context, COLOR_PANEL, COLOR_PANEL_STROKE, radius = 12)
            isClickable = true
            isFocusable = true
            setOnClickListener { dialog.dismiss() }
        }
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(context, 20).toFloat()
                setColor(Color.parseColor(COLOR_DIALOG))
                setStroke(dp(context, 1).coerceAtLeast(1), Color.parseColor(COLOR_DIALOG_STROKE))
            }
            // Clipping to the outline keeps the list's scrolled rows inside the card's 20dp
            // rounded corners.
            clipToOutline = true
        }
        card.addView(
            TextView(context).apply {
                text = title
                textSize = 19f
                setTextColor(Color.parseColor(COLOR_TEXT))
                typeface = NeizzirFonts.heading(context)
                setPadding(dp(context, 22), dp(context, 22), dp(context, 22), dp(context, 14))
            },
        )
        // Height 0 with weight 1 gives the list whatever space is left after the title and the
        // cancel button.
        card.addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        card.addView(
            cancel,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 48),
            ).apply { setMargins(dp(context, 22), dp(context, 14), dp(context, 22), dp(context, 20)) },
        )
        val container = FrameLayout(context).apply {
            addView(
                card,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                ).apply {
                    marginStart = dp(context, 20)
                    marginEnd = dp(context, 20)
                },
            )
        }
        dialog.setView(container)
        // The window background is made transparent so only the rounded card is visible, not the
        // default dialog frame behind it.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Builds a rounded, stroked rectangle in the given colors and wraps it in a ripple. Because
     * the mask is null, the ripple is confined to the shape's drawn area, so touch feedback
     * follows the rounded corners.
     */
    private fun panel(context: Context, fill: String, stroke: String, radius: Int): Drawable {
        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radius).toFloat()
            setColor(Color.parseColor(fill))
            // dp can round a 1dp stroke down to 0 on low-density screens, so the stroke width is
            // forced to at least one pixel.
            setStroke(dp(context, 1).coerceAtLeast(1), Color.parseColor(stroke))
        }
        return RippleDrawable(
            ColorStateList.valueOf(Color.parseColor("#33FFFFFF")),
            background,
            null,
        )
    }

    /**
     * Adapter for the picker. Position 0 is styled as the accented whole-section row, and every
     * other position is a plain target row.
     */
    private class ResetTargetAdapter(
        private val context: Context,
        private val items: List<String>,
    ) : BaseAdapter() {
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): String = items[position]
        override fun getItemId(position: Int): Long = position.toLong()
        /**
         * Declaring two view types makes ListView recycle rows only within the same type. This way
         * an accented first row is never reused for a target, and the reverse never happens
         * either.
         */
        override fun getViewTypeCount(): Int = 2
        override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_ALL else TYPE_TARGET

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled row already has its styling, so only the text is rebound through the
            // TextView stored in the row's tag.
            val row = convertView ?: createRow(position == 0)
            (row.tag as TextView).text = items[position]
            return row
        }

        /**
         * Builds one row: an undo icon only when all is true, then the title filling the remaining
         * width, then a chevron.
         */
        private fun createRow(all: Boolean): View {
            val title = TextView(context).apply {
                // The whole-section row gets a larger, bold, accent-colored title to set it apart
                // from target titles, which are capped at two lines and ellipsized.
                textSize = if (all) 15f else 14f
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(Color.parseColor(if (all) COLOR_ACCENT else COLOR_TEXT))
                if (all) typeface = NeizzirFonts.bold(context)
            }
            return LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(context, 52)
                setPadding(dp(context, 16), dp(context, 10), dp(context, 10), dp(context, 10))
                background = if (all) {
                    panel(context, COLOR_ACCENT_FILL, COLOR_ACCENT_STROKE, radius = 16)
                } else {
                    panel(context, COLOR_PANEL, COLOR_PANEL_STROKE, radius = 16)
                }
                // AbsListView layout params are set here because ListView expects its children to
                // carry that type.
                layoutParams = AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT,
                )
                if (all) {
                    addView(
                        ImageView(context).apply {
                            setImageResource(R.drawable.neizzir20_ic_undo)
                            imageTintList = ColorStateList.valueOf(Color.parseColor(COLOR_ACCENT))
                        },
                        LinearLayout.LayoutParams(dp(context, 20), dp(context, 20)).apply {
                            marginEnd = dp(context, 12)
                        },
                    )
                }
                addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(
                    ImageView(context).apply {
                        setImageResource(R.drawable.neizzir19_ic_chevron)
                        imageTintList = ColorStateList.valueOf(Color.parseColor(COLOR_CHEVRON))
                    },
                    LinearLayout.LayoutParams(dp(context, 22), dp(context, 22)).apply {
                        marginStart = dp(context, 6)
                    },
                )
                // The title view is kept in the tag so getView can rebind recycled rows.
                tag = title
            }
        }

        private companion object {
            const val TYPE_ALL = 0
            const val TYPE_TARGET = 1
        }
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating. For example, at
     * density 2.75, 8dp becomes 22px and 1dp becomes 2px; at density 0.75, 1dp becomes 0px.
     */
    private fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
