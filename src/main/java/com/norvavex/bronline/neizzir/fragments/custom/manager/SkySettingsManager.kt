package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.norvavex.bronline.neizzir.activities.main.util.CustomOperations
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.util.CustomEditors
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The sky editor of the Custom tab: pick a weather and a time scope, change fields of
 * data/timecyc.json and save them as the "sky" layer (CustomEditors renders the file).
 */
class SkySettingsManager(private val fragment: Fragment) {
    class FieldBinding(val spec: SkySettingsSupport.FieldSpec, val input: EditText) {
        var dirty = false
    }

    class SelectionBinding(val entries: List<String>, val valueView: TextView) {
        var selectedIndex = 0
    }

    private val context: Context get() = fragment.requireContext()

    internal fun toast(message: String) = NeizzirToast.show(context, message)

    fun show() = open(listOf("Небо и солнце" to SkySettingsSupport.basicFields), advanced = false)

    fun showAdvancedEditorDialog() = open(SkySettingsSupport.advancedSections, advanced = true)

    private fun open(sections: List<Pair<String, List<SkySettingsSupport.FieldSpec>>>, advanced: Boolean) {
        fragment.lifecycleScope.launch {
            val document = runCatching { withContext(Dispatchers.IO) { CustomEditors(context).snapshot("sky").getJSONArray("document") } }
                .getOrElse { toast(it.message ?: "Не найден timecyc.json"); return@launch }
            showEditor(document, sections, advanced)
        }
    }

    private fun showEditor(document: JSONArray, sections: List<Pair<String, List<SkySettingsSupport.FieldSpec>>>, advanced: Boolean) {
        val ctx = context
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 16) }
        fun label(text: String) = TextView(ctx).apply { this.text = text; setTextColor(Color.WHITE); setPadding(0, 12, 0, 4) }
        val weather = SelectionBinding(SkySettingsSupport.weatherLabels(SkySettingsSupport.weatherCount(document), true), label(""))
        val time = SelectionBinding(SkySettingsSupport.basicTimeScopes.map { it.label }, label(""))
        val bindings = mutableListOf<FieldBinding>()
        fun targets() = SkySettingsSupport.resolveTargets(document, (weather.selectedIndex - 1).takeIf { it >= 0 },
            SkySettingsSupport.basicTimeScopes[time.selectedIndex].indices)
        // Shows the common value of the selected slots; a field typed into keeps its text.
        fun refresh() = bindings.filterNot { it.dirty }.forEach {
            it.input.setText(SkySettingsSupport.sampleValue(document, targets(), it.spec).orEmpty())
            it.dirty = false
        }
        listOf(weather, time).forEach { selection ->
            selection.valueView.text = selection.entries[0]
            selection.valueView.setOnClickListener {
                val dialog = Ref.ObjectRef<AlertDialog?>()
                dialog.element = LauncherDialogHelper.showChoiceDialog(ctx, "Выберите", items = selection.entries.mapIndexed { index, entry ->
                    LauncherDialogHelper.ChoiceItem(entry, onClick = SelectionRowClick(selection, index, { refresh() }, dialog))
                })
            }
            body.addView(selection.valueView)
        }
        sections.forEach { (title, fields) ->
            body.addView(label(title))
            fields.forEach { spec ->
                body.addView(label(spec.title).apply { setTextColor(Color.parseColor(SkyFieldIcons.color(spec.key))) })
                val input = EditText(ctx).apply { setTextColor(Color.WHITE); inputType = InputType.TYPE_CLASS_TEXT }
                val binding = FieldBinding(spec, input)
                input.addTextChangedListener(object : android.text.TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) { binding.dirty = true }
                })
                bindings += binding
                body.addView(input)
            }
        }
        refresh()
        val builder = AlertDialog.Builder(ctx).setTitle(if (advanced) "Расширенные настройки неба" else "Настройки неба")
            .setView(ScrollView(ctx).apply { addView(body) })
            .setPositiveButton("Сохранить") { _, _ -> save(weather.selectedIndex - 1, SkySettingsSupport.basicTimeScopes[time.selectedIndex].indices, bindings) }
            .setNegativeButton("Отмена", null)
        if (!advanced) builder.setNeutralButton("Расширенные") { _, _ -> showAdvancedEditorDialog() }
        builder.show()
    }

    private fun save(weather: Int, times: List<Int>, bindings: List<FieldBinding>) {
        val values = JSONObject()
        bindings.filter { it.dirty && it.input.text.isNotBlank() }.forEach { values.put(it.spec.key, it.input.text.toString().trim()) }
        if (values.length() == 0) { toast("Нет изменений"); return }
        val request = JSONObject().put("category", "sky").put("action", "apply").put("id", "edited")
            .put("parameters", JSONObject().put("weather", weather).put("times", JSONArray(times)).put("values", values))
        val app = context.applicationContext
        fragment.lifecycleScope.launch {
            val failure = runCatching { withContext(Dispatchers.IO) { CustomOperations.install(app, request) } }.exceptionOrNull()
            NeizzirToast.show(app, failure?.let { "Ошибка: ${it.message}" } ?: "Настройки неба сохранены")
        }
    }
}
