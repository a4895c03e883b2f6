/*
 * Shows a searchable list of vehicles whose handling parameters can be overridden, with vehicles
 * that carry user edits placed first and marked with a badge. Each onResume runs reload. It parses
 * the stock handling data, vehicle definitions and names into catalog entries on the IO
 * dispatcher, loads the saved overrides and reads the Drift+ setting. It then hands them to
 * refresh on the main thread, which filters by the search query, reorders, rebinds the adapter and
 * restores a saved scroll position. Tapping a card opens the per-vehicle screen; export and import
 * go through EditorFiles, whose import callback calls reload.
 */
package com.norvavex.bronline.neizzir.fragments.handling

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository
import com.norvavex.bronline.neizzir.activities.main.ui.NeizzirNavigator
import com.norvavex.bronline.neizzir.activities.main.util.EditorFiles
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirFonts
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import com.google.android.material.card.MaterialCardView
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * «Редактор Handling» (handling.cfg) — обзор машин с пометкой изменений.
 * Настройка машины открывается в [HandlingVehicleFragment].
 */
class HandlingEditorFragment : Fragment() {

    /**
     * Holds the list only between onCreateView and onDestroyView; refresh reaches it through safe
     * calls, so with no view it just skips the scroll restore.
     */
    private var recycler: RecyclerView? = null

    /** Позиция скролла, переживающая уход с экрана настройки машины. */
    private var listState: Parcelable? = null
    /**
     * Stays false until the first reload finishes, whether it succeeds or fails; the message row
     * shows the loading text until then, and refresh restores listState only once this is true, so
     * the saved position is not spent on an empty list.
     */
    private var loaded = false
    /**
     * Error text from the last reload, cleared on success; the message row shows it instead of the
     * no-results text when the list is empty.
     */
    private var failure: String? = null
    /** Режим Drift+, прочитанный при последнем [reload]. */
    private var driftOn: Boolean = false

    /** Обмен файлами с пользователем (экспорт/импорт правок). */
    private val files = EditorFiles(
        fragment = this,
        fileName = "handling.cfg",
        iconColor = "#06B6D4",
        export = { ctx ->
            val handling = HandlingRepository.stock(ctx).handling
            val drift = if (isDriftOn(ctx)) HandlingRepository.drift(ctx) else null
            val overrides = HandlingRepository.store(ctx).load()
            HandlingComposer.compose(handling, drift, overrides).bytes
        },
        prepareImport = { ctx, bytes ->
            val stock = HandlingRepository.stock(ctx).handling
            val applied = HandlingComposer.importOverrides(stock, bytes)
            val edited = applied.overrides.names.size
            val report = buildString {
                // The import replaces the whole override set, so a file with zero differing
                // vehicles clears every edit; a file differing in 3 vehicles and 7 values reports
                // 3 and 7 and warns that current edits are replaced.
                append(
                    if (edited == 0) "Файл совпадает со стоковым handling: импорт сбросит все правки."
                    else "От стока отличается машин: $edited, параметров: ${applied.values}. "
                        + "Текущие правки редактора будут заменены."
                )
                // The unknown and skipped sentences are appended only when their counts are
                // nonzero, so a clean file's report is just the first sentence.
                if (applied.unknown > 0) {
                    append(" Машин, которых нет в игре: ${applied.unknown} — пропущены.")
                }
                if (applied.skipped > 0) {
                    append(" Недопустимых значений: ${applied.skipped} — оставлены стоковыми.")
                }
            }
            EditorFiles.ImportPlan(report) {
                // The save sits inside the plan's block rather than running here, so preparing an
                // import writes nothing; overrides are stored only when that block runs.
                HandlingRepository.store(ctx).save(applied.overrides)
            }
        },
        onImported = { reload() },
    )

    // Весь список машин и текущая выборка после фильтра.
    private var entries: List<HandlingEntry> = emptyList()
    /**
     * The subset the adapter binds, after filtering and reordering; adapter position p greater
     * than 0 maps to shown[p - 1].
     */
    private var shown: List<HandlingEntry> = emptyList()
    /**
     * The last loaded overrides, empty until reload finishes; names decides which vehicles count
     * as edited, and of(name) gives the per-vehicle parameter count for the badge.
     */
    private var overrides: HandlingOverrides = HandlingOverrides()
    /**
     * Lives on the fragment rather than the view, so a recreated search field is refilled with it
     * and the filter survives returning from the vehicle screen.
     */
    private var query: String = ""
    /**
     * Created once per fragment and attached to each new RecyclerView, so it keeps reading the
     * same entries, shown and overrides fields.
     */
    private val adapter = Adapter()

    /**
     * Builds the layout in code: a header with back navigation and the file button, the search
     * field, then the list, which takes the remaining height through zero height and weight 1.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0A0A0F"))
            setPadding(dp(20), dp(24), dp(20), 0)
        }
        // The back action goes through NeizzirNavigator, and the file exchange button from
        // EditorFiles is appended to the header row.
        container.addView(HandlingUi.header(ctx, "Редактор Handling") {
            NeizzirNavigator.back(this@HandlingEditorFragment)
        }.apply { addView(files.headerButton(ctx)) })
        container.addView(createSearchField(ctx))

        recycler = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            adapter = this@HandlingEditorFragment.adapter
            // With clipToPadding off, the 100dp bottom padding lets the last card scroll clear of
            // the bottom while cards still draw through the padding area.
            clipToPadding = false
            overScrollMode = View.OVER_SCROLL_NEVER
            setPadding(0, 0, 0, dp(100))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ).apply {
                topMargin = dp(12)
            }
        }
        container.addView(recycler)
        return container
    }

    override fun onDestroyView() {
        // The layout manager state is saved before the view reference is dropped; when the view is
        // recreated after the vehicle screen, refresh restores it once reload has finished.
        listState = recycler?.layoutManager?.onSaveInstanceState()
        recycler = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes edits saved on the vehicle screen appear in the badges
        // and ordering as soon as the user comes back.
        reload()
    }

    /** Перечитывает каталог, правки и режим драйва. */
    private fun reload() {
        // No context means the fragment is detached and nothing is read; the coroutine is tied to
        // the view lifecycle and is cancelled with the view.
        val ctx = context ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val data = withContext(Dispatchers.IO) {
                    val stock = HandlingRepository.stock(ctx)
                    // When the stock data has no vehicle definitions, an empty model list is
                    // passed to the catalog instead.
                    val live = stock.vehiclesIde?.let(HandlingModels::parse).orEmpty()
                    val files = HandlingFile.parse(stock.handling)
                    val catalog = HandlingCatalog.entries(files.vehicles.map { it.name }, live, HandlingRepository.names(ctx))
                    // All three results are computed off the main thread and returned together,
                    // then assigned to the fields on the main thread after withContext returns.
                    Triple(catalog, HandlingRepository.store(ctx).load(), isDriftOn(ctx))
                }
                entries = data.first
                overrides = data.second
                driftOn = data.third
                failure = null
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen mid-read ends the coroutine
                // instead of being shown as a read failure.
                throw e
            } catch (e: Exception) {
                // Все машины разобраны из одного стокового файла: если он не
                // читается, ошибка общая для всего списка.
                entries = emptyList()
                // Only entries is cleared here; overrides and driftOn keep their previous values,
                // and the empty list makes the message row show this text.
                failure = "Не удалось прочитать стоковый handling: ${e.message ?: e.javaClass.simpleName}"
            }
            // Set on both paths, so the loading text always gives way to either the list or the
            // error.
            loaded = true
            refresh()
        }
    }

    /**
     * Only an iDrift value of exactly 1 in settings.ini under the app files directory counts as
     * on; any exception thrown while reading yields false instead of failing export or reload.
     */
    private fun isDriftOn(ctx: Context): Boolean = runCatching {
        SettingsRepository(ctx).readKeyValue(File(ctx.filesDir, "settings.ini"), "iDrift") == 1
    }.getOrDefault(false)

    private fun refresh() {
        // The query is trimmed and lowercased before matching entry.search; for example "
        // Infernus " becomes "infernus", and a blank query shows every entry.
        val needle = query.trim().lowercase()
        val matched = if (needle.isEmpty()) entries else entries.filter { it.search.contains(needle) }
        // Изменённые машины — наверх списка; внутри каждой группы порядок
        // каталога сохраняется.
        val edited = overrides.names
        // Example: matched A, B, C with only C edited gives C, A, B.
        shown = matched.filter { it.name in edited } + matched.filter { it.name !in edited }
        // A full rebind is used because the order, the header's edited count and the message row
        // can all change together.
        adapter.notifyDataSetChanged()
        if (loaded) {
            // The saved position is applied once and then cleared, so later search changes do not
            // jump back to it.
            listState?.let { recycler?.layoutManager?.onRestoreInstanceState(it) }
            listState = null
        }
    }

    /** Сбрасывает правки всех машин после подтверждения. */
    fun confirmResetAll() {
        val ctx = context ?: return
        // The count is taken before the reset so the dialog can name how many vehicles lose their
        // edits.
        val count = overrides.names.size
        LauncherDialogHelper.showConfirmDialog(
            context = ctx,
            title = "Сбросить все машины?",
            message = "Правки будут удалены у всех машин ($count). При следующем запуске игра вернётся " +
                "к ${if (driftOn) "handling Drift+." else "стоковому handling."}",
            confirmText = "Сбросить",
            onConfirm = {
                runCatching { HandlingRepository.store(ctx).save(HandlingOverrides()) }
                    .onSuccess {
                        // The in-memory overrides are emptied only after the save succeeds; on
                        // failure they stay as they were, and refresh runs in both cases.
                        overrides = HandlingOverrides()
                        NeizzirToast.show(ctx, "Все машины снова стоковые", Toast.LENGTH_SHORT)
                    }
                    .onFailure { NeizzirToast.show(ctx, "Не удалось сбросить правки", Toast.LENGTH_SHORT) }
                refresh()
            },
        )
    }

    private fun open(entry: HandlingEntry) {
        // The entry is handed to the vehicle screen; on return, onResume reloads so its changes
        // show here.
        NeizzirNavigator.openScreen(this, HandlingVehicleFragment.newInstance(entry))
    }

    // ==================== Поиск ====================
    private fun createSearchField(ctx: Context): View = LinearLayout(ctx).apply {
        // A rounded 48dp row with a search icon and a text field that fills the remaining width.
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = HandlingUi.rounded(ctx, Color.parseColor("#1A1A1F"), 14)
        setPadding(dp(14), 0, dp(8), 0)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(48),
        ).apply {
            topMargin = dp(16)
        }

        addView(ImageView(ctx).apply {
            setImageResource(R.drawable.neizzir20_ic_search)
            setColorFilter(Color.parseColor("#808080"))
            layoutParams = LinearLayout.LayoutParams(dp(20), dp(20))
        })
        addView(EditText(ctx).apply {
            hint = "Поиск: название, модель или ID"
            setHintTextColor(Color.parseColor("#808080"))
            setTextColor(Color.parseColor("#FFFFFF"))
            textSize = 14f
            background = null
            isSingleLine = true
            // The stored query is set before the watcher is attached, so restoring it does not
            // trigger a refresh.
            setText(query)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setPadding(dp(10), 0, dp(6), 0)
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    val value = s?.toString() ?: ""
                    // Skips refresh when the text equals the current query, for example when the
                    // same text is set again.
                    if (value == query) return
                    query = value
                    refresh()
                }
            })
        })
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(20) is 55 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    // ==================== Список ====================
    /** Позиция 0 — пояснение, дальше машины либо сообщение-заглушка. */
    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // View types: the explanatory header, a vehicle card, and a single centered message row.
        private val typeTop = 0
        private val typeVehicle = 1
        private val typeMessage = 2

        // The header plus at least one row; with 0 shown vehicles there are 2 items, the second
        // being the message row, and with 5 there are 6.
        override fun getItemCount(): Int = 1 + shown.size.coerceAtLeast(1)

        override fun getItemViewType(position: Int): Int = when {
            position == 0 -> typeTop
            // Position 0 is always the header, so the message type is chosen only for position 1
            // when nothing is shown.
            shown.isEmpty() -> typeMessage
            else -> typeVehicle
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val ctx = parent.context
            return when (viewType) {
                typeTop -> TopHolder(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT,
                    )
                })
                typeVehicle -> VehicleHolder(ctx)
                else -> object : RecyclerView.ViewHolder(TextView(ctx).apply {
                    setTextColor(Color.parseColor("#808080"))
                    textSize = 14f
                    gravity = Gravity.CENTER
                    setPadding(0, dp(32), 0, dp(32))
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT,
                    )
                }) {}
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is TopHolder -> {
                    // The header is rebuilt on every bind because the Drift+ note and the edited
                    // count depend on the latest reload.
                    holder.bind()
                }
                is VehicleHolder -> holder.bind(shown[position - 1])
                else -> (holder.itemView as TextView).text = when {
                    // Before the first reload the row says it is loading; afterwards it shows the
                    // failure text if any, otherwise the no-results text.
                    !loaded -> "Загрузка..."
                    else -> failure ?: "Ничего не найдено"
                }
            }
        }
    }

    /**
     * Header holder whose content is rebuilt from the fragment's current driftOn and overrides on
     * each bind.
     */
    inner class TopHolder(private val box: LinearLayout) : RecyclerView.ViewHolder(box) {
        fun bind() {
            val ctx = box.context
            // Old cards are removed first, because a reused holder would otherwise stack
            // duplicates.
            box.removeAllViews()
            box.addView(HandlingUi.noteCard(
                ctx,
                R.drawable.neizzir_ic_handling,
                "#06B6D4",
                "Параметры машин",
                "Выберите машину, примените готовый пресет или измените параметры вручную. " +
                    "Изменения применяются при следующем запуске игры.",
            ))
            // Пояснение, как Drift+ сочетается с правками редактора.
            if (driftOn) {
                // Shown only when Drift+ was on at the last reload, explaining which handling
                // unedited vehicles use.
                box.addView(HandlingUi.noteCard(
                    ctx,
                    R.drawable.neizzir20_ic_warning,
                    "#F59E0B",
                    "Включён Drift+",
                    "Машины без ваших правок едут на handling Drift+, а те, которых в Drift+ нет, — " +
                        "на стоковом. Машины, изменённые в редакторе, берут параметры из редактора целиком.",
                ))
            }
            val edited = overrides.names.size
            // The edited count and the reset-all button appear only when at least one vehicle has
            // overrides.
            if (edited > 0) {
                box.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        bottomMargin = dp(10)
                    }

                    addView(TextView(ctx).apply {
                        text = "Изменено машин: $edited"
                        setTextColor(Color.parseColor("#00E5CC"))
                        textSize = 13f
                        typeface = NeizzirFonts.bold(ctx)
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f,
                        )
                    })
                    // Общий сброс всех правок.
                    addView(HandlingUi.iconButton(
                        ctx,
                        R.drawable.neizzir_umbrella_ic_refresh,
                        "Сбросить все к стоку",
                        "#EF4444",
                        enabled = false,
                    ) { confirmResetAll() }.apply {
                        layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
                    })
                })
            }
        }
    }

    /**
     * The card and its child views are built once per holder; bind only changes texts, badge
     * visibility and stroke width.
     */
    private inner class VehicleHolder(ctx: Context) : RecyclerView.ViewHolder(MaterialCardView(ctx)) {

        private val card = itemView as MaterialCardView
        private val name = TextView(ctx).apply {
            setTextColor(Color.parseColor("#FFFFFF"))
            textSize = 15f
            typeface = NeizzirFonts.bold(ctx)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
        private val models = TextView(ctx).apply {
            setTextColor(Color.parseColor("#808080"))
            textSize = 12f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(2)
            }
        }
        private val badge = TextView(ctx).apply {
            setTextColor(Color.parseColor("#00E5CC"))
            textSize = 11f
            typeface = NeizzirFonts.bold(ctx)
            background = HandlingUi.rounded(ctx, HandlingUi.withAlpha("#00E5CC", 0.12f), 6)
            setPadding(dp(6), dp(2), dp(6), dp(2))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(6)
            }
        }

        /**
         * The entry last bound here, read by the click listener; before the first bind it is null
         * and a tap does nothing.
         */
        private var entry: HandlingEntry? = null

        init {
            card.radius = dp(16).toFloat()
            card.cardElevation = 0f
            card.setCardBackgroundColor(Color.parseColor("#1A1A1F"))
            // The stroke color is set once here, but the stroke is visible only when bind gives it
            // a nonzero width.
            card.strokeColor = HandlingUi.withAlpha("#00E5CC", 0.4f)
            card.isClickable = true
            card.isFocusable = true
            card.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
            ).apply {
                bottomMargin = dp(10)
            }
            // The click opens whatever entry is bound at tap time, so recycled cards open their
            // current vehicle.
            card.setOnClickListener { entry?.let(::open) }

            card.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(14), dp(12), dp(14))

                addView(FrameLayout(ctx).apply {
                    background = HandlingUi.rounded(ctx, HandlingUi.withAlpha("#06B6D4", 0.15f), 12)
                    layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
                    addView(ImageView(ctx).apply {
                        setImageResource(R.drawable.neizzir19_ic_car)
                        setColorFilter(Color.parseColor("#06B6D4"))
                        layoutParams = FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER)
                    })
                })
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = dp(14)
                        marginEnd = dp(8)
                    }
                    addView(name)
                    addView(models)
                    addView(badge)
                })
                addView(ImageView(ctx).apply {
                    setImageResource(R.drawable.neizzir19_ic_chevron)
                    setColorFilter(Color.parseColor("#404040"))
                    layoutParams = LinearLayout.LayoutParams(dp(24), dp(24))
                })
            })
        }

        fun bind(entry: HandlingEntry) {
            this.entry = entry
            // Example: 3 overridden parameters show the badge "Изменено параметров: 3" and a 1dp
            // outline; 0 hides the badge and removes the outline.
            val count = overrides.of(entry.name).size
            name.text = entry.title
            models.text = entry.details
            badge.text = "Изменено параметров: $count"
            badge.visibility = if (count > 0) View.VISIBLE else View.GONE
            card.strokeWidth = if (count > 0) dp(1) else 0
        }
    }
}
