/*
 * Shows the weapons from WeaponJsonRepository as a list filtered by name and sorted
 * alphabetically, and puts a four-page editor for the tapped weapon in the pager below it. The
 * editor writes parsed input straight into that Weapon object, which is the same object held in
 * `weapons`, so edits stay in memory. onPause compares `weapons` with the `loaded` copies and
 * saves only when they differ. reload and resetToStock each replace both lists, detach the pager
 * adapter and redraw the list, and the header's file button calls reload after an import.
 */
package com.norvavex.bronline.neizzir.fragments.weapon.ui

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.norvavex.bronline.neizzir.activities.main.util.EditorFiles
import com.norvavex.bronline.neizzir.fragments.weapon.Weapon
import com.norvavex.bronline.neizzir.fragments.weapon.WeaponJsonRepository
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import kotlinx.coroutines.launch

/**
 * Панель параметров оружия: список оружия с фильтром по имени и постраничный редактор
 * выбранного оружия.
 */
class WeaponEditorFragment : Fragment() {

    /** Чтение сохранённого json оружия и план его импорта. */
    val files = EditorFiles(
        this,
        "weapon.json",
        "#F59E0B",
        { ctx: Context -> WeaponJsonRepository.readSavedWeaponJson(ctx) },
        { ctx: Context, bytes: ByteArray ->
            val wi = WeaponJsonRepository.prepareImport(ctx, String(bytes, Charsets.UTF_8))
            // For example, wi.matched = 12 and wi.total = 15 give "найдено оружия: 12 из 15".
            // applyImport is only wrapped in the plan's lambda here, so nothing is written until
            // that lambda is invoked.
            val summary = "В файле найдено оружия: ${wi.matched} из ${wi.total}. " +
                "Из него берутся параметры, которые меняет редактор; текущие настройки оружия будут заменены."
            EditorFiles.ImportPlan(summary) { WeaponJsonRepository.applyImport(ctx, wi) }
        },
        { reload() }
    )

    /**
     * The live list whose elements the pager adapter mutates, so editing a field changes this list
     * directly.
     */
    private var weapons: List<Weapon> = emptyList()
    /** The weapons as loaded (copies), so that leaving without an edit saves nothing. */
    private var loaded: List<Weapon> = emptyList()
    private var currentQuery = ""

    /**
     * Both lateinit views are assigned in onCreateView before reload runs, and reload and
     * applyFilterAndShow touch them, so they must not run before the view exists.
     */
    private lateinit var listContainer: LinearLayout
    private lateinit var pager: ViewPager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // Кнопки в шапке: подпись и действие.
        val actions = buildList<Pair<String, () -> Unit>> {
            add("Вернуть к стоковому" to { resetToStock() })
        }

        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(createHeaderView(ctx, actions))

        listContainer = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // A height of 0 with weight 1 on both the list and the pager splits the remaining height
        // evenly between them.
        root.addView(
            ScrollView(ctx).apply { addView(listContainer) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        )

        pager = ViewPager(ctx)
        root.addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // Called only after listContainer and pager are assigned, because the coroutine writes to
        // both.
        reload()
        return root
    }

    /** Перечитывает оружие из файлов и показывает список заново. */
    private fun reload() {
        val ctx = requireContext().applicationContext
        lifecycleScope.launch {
            weapons = WeaponJsonRepository.loadWeapons(ctx)
            // Copies are needed because edits change `weapons` elements in place; without them
            // `loaded` would change too and onPause would never see a difference.
            loaded = weapons.map { it.copy() }
            // The old adapter points at a Weapon from the previous list, so edits made through it
            // would no longer reach `weapons`.
            pager.adapter = null
            applyFilterAndShow()
        }
    }

    /** Правки редактора сохраняются в weapon.json и weapon_overrides.json при уходе с экрана. */
    override fun onPause() {
        super.onPause()
        val ctx = requireContext().applicationContext
        // An empty list is never saved, for example when onPause comes before loadWeapons has
        // returned. The save runs on NetworkRuntime.applicationScope with the application context,
        // not on the fragment's lifecycleScope.
        val edited = weapons
        if (edited.isNotEmpty() && edited != loaded) NetworkRuntime.applicationScope.launch { WeaponJsonRepository.saveWeapons(ctx, edited) }
    }

    private fun createHeaderView(ctx: Context, actions: List<Pair<String, () -> Unit>>): View {
        val density = ctx.resources.displayMetrics.density
        // Converts dp to whole pixels, so at density 2.0 dp(16) gives 32 px.
        val dp = { v: Int -> (v * density).toInt() }

        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        val search = EditText(ctx).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    currentQuery = s?.toString().orEmpty()
                    // Every keystroke rebuilds the whole list from `weapons`.
                    applyFilterAndShow()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        header.addView(search, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The header runs left to right as the search field, the file button and then the action
        // buttons in list order.
        header.addView(files.headerButton(ctx))
        for ((title, action) in actions) {
            header.addView(Button(ctx).apply {
                text = title
                setOnClickListener { action() }
            })
        }
        return header
    }

    /** Показывает оружие, имя которого содержит строку фильтра, по алфавиту. */
    private fun applyFilterAndShow() {
        val ctx = requireContext()
        listContainer.removeAllViews()
        // Matching ignores case, so "ak" matches "AK47". sortedBy uses plain String order, which
        // is case-sensitive, so names starting with capitals sort before lower-case ones.
        val filtered = weapons
            .filter { it.uniqueName.contains(currentQuery, ignoreCase = true) }
            .sortedBy { it.uniqueName }
        for (weapon in filtered) {
            listContainer.addView(TextView(ctx).apply {
                text = weapon.uniqueName
                // Each tap makes a new adapter bound to that weapon object, so its pages edit the
                // weapon inside `weapons`.
                setOnClickListener { pager.adapter = WeaponEditPagerAdapter(ctx, weapon) }
            })
        }
    }

    /** Полный сброс оружия в стоковые значения. */
    fun resetToStock() {
        // requireContext throws when the fragment is not attached, so the reset is skipped in that
        // case.
        if (!isAdded) return
        val ctx = requireContext()
        lifecycleScope.launch {
            weapons = WeaponJsonRepository.resetToStock(ctx)
            // `loaded` is reset to the stock values, so onPause saves only if something is edited
            // after the reset.
            loaded = weapons.map { it.copy() }
            pager.adapter = null
            applyFilterAndShow()
        }
    }

    /** Страницы редактора одного оружия: основные, дополнительные, анимации, флаги. */
    class WeaponEditPagerAdapter(private val ctx: Context, val currentWeapon: Weapon) : PagerAdapter() {

        /**
         * Always four pages, and instantiateItem maps positions 0 to 3 to the four tabs.
         */
        override fun getCount(): Int = 4

        /**
         * The page view itself is the key object returned by instantiateItem.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = when (position) {
                0 -> createBasicTab()
                1 -> createAdvancedTab()
                2 -> createAnimationsTab()
                else -> createFlagsTab()
            }
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removed pages are rebuilt from currentWeapon when they come back, so their fields
            // show the latest values.
            container.removeView(obj as View)
        }

        private fun newTab(): LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        private fun wrap(tab: LinearLayout): View = ScrollView(ctx).apply { addView(tab) }

        private fun createBasicTab(): View {
            val tab = newTab()
            // The `as Float` casts match because addStyledField parses to the type of the initial
            // value, which is a Float for these fields.
            addStyledField(tab, "accuracy", currentWeapon.accuracy) { currentWeapon.accuracy = it as Float }
            addStyledField(tab, "moveSpeed", currentWeapon.moveSpeed) { currentWeapon.moveSpeed = it as Float }
            addStyledField(tab, "range", currentWeapon.range) { currentWeapon.range = it as Float }
            return wrap(tab)
        }

        private fun createAdvancedTab(): View {
            val tab = newTab()
            addStyledField(tab, "firingRate", currentWeapon.firingRate) { currentWeapon.firingRate = it as Float }
            addStyledField(tab, "radius", currentWeapon.radius) { currentWeapon.radius = it as Float }
            addStyledField(tab, "speed", currentWeapon.speed) { currentWeapon.speed = it as Float }
            addStyledField(tab, "lifespan", currentWeapon.lifespan) { currentWeapon.lifespan = it as Float }
            addStyledField(tab, "spread", currentWeapon.spread) { currentWeapon.spread = it as Float }
            return wrap(tab)
        }

        private fun createAnimationsTab(): View {
            val tab = newTab()
            // animBreakout starts as an Int, so addStyledField parses this field with toIntOrNull.
            addStyledField(tab, "animBreakout", currentWeapon.animBreakout) { currentWeapon.animBreakout = it as Int }
            return wrap(tab)
        }

        /** Флаги редактируются в шестнадцатеричном виде; нечитаемый ввод даёт 0. */
        private fun createFlagsTab(): View {
            val tab = newTab()
            tab.addView(TextView(ctx).apply { text = "flags" })
            val input = EditText(ctx).apply {
                // Shown as unsigned hex, so -1 appears as "ffffffff".
                setText(Integer.toHexString(currentWeapon.flags))
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // toIntOrNull(16) covers values up to "7fffffff". Text like "ffffffff"
                        // overflows Int, so toUIntOrNull gives 4294967295u and toInt() wraps it to
                        // -1. Empty or non-hex text sets the flags to 0.
                        currentWeapon.flags = s?.toString()?.let { it.toIntOrNull(16) ?: it.toUIntOrNull(16)?.toInt() } ?: 0
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
            }
            tab.addView(input)
            return wrap(tab)
        }

        /** Поле ввода числа; тип разбора (Int или Float) берётся из исходного значения. */
        private fun addStyledField(parent: LinearLayout, label: String, value: Number, onChange: (Number) -> Unit) {
            parent.addView(TextView(ctx).apply { text = label })
            val input = EditText(ctx).apply {
                // Starts with the value's own toString, for example "1.5" for a Float.
                setText(value.toString())
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Text that does not parse, such as "" or "-", calls nothing, so the
                        // weapon keeps its last valid value. A value that is neither Int nor Float
                        // is never updated.
                        when (value) {
                            is Int -> s?.toString()?.toIntOrNull()?.let { onChange(it) }
                            is Float -> s?.toString()?.toFloatOrNull()?.let { onChange(it) }
                        }
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
            }
            parent.addView(input)
        }
    }
}
