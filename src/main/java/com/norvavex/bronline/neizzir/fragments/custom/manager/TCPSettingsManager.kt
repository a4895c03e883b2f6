package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.graphics.Color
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * TCP presets of the Custom tab (timecyclePreset<ID>.json, ID 4..255): list, edit each template
 * field, apply as the "tcp" layer, delete.
 */
class TCPSettingsManager(private val fragment: Fragment) {
    private val context get() = fragment.requireContext()

    fun show() {
        fragment.lifecycleScope.launch {
            val snapshot = runCatching { withContext(Dispatchers.IO) { CustomEditors(context).snapshot("tcp") } }
                .getOrElse { NeizzirToast.show(context, it.message ?: "Нет шаблона TCP"); return@launch }
            val template = snapshot.getJSONObject("template")
            val presets = snapshot.getJSONArray("presets")
            val active = snapshot.optInt("activePreset")
            val items = (0 until presets.length()).map { presets.getJSONObject(it) }.map { preset ->
                val id = preset.getInt("id")
                LauncherDialogHelper.ChoiceItem("Пресет $id", if (id == active) "Активен" else null) { edit(id, preset.getJSONObject("document"), template) }
            } + LauncherDialogHelper.ChoiceItem("Новый пресет", "ID от 4 до 255") { create(template) }
            LauncherDialogHelper.showChoiceDialog(context, "Пресеты TCP", items = items)
        }
    }

    private fun create(template: JSONObject) {
        val input = EditText(context).apply { hint = "ID"; setTextColor(Color.WHITE) }
        AlertDialog.Builder(context).setTitle("Новый пресет").setView(input)
            .setPositiveButton("Создать") { _, _ ->
                val id = input.text.toString().trim().toIntOrNull()
                if (id == null || id !in 4..255) NeizzirToast.show(context, "ID TCP должен быть от 4 до 255")
                else edit(id, JSONObject(template.toString()), template)
            }.setNegativeButton("Отмена", null).show()
    }

    private fun edit(id: Int, document: JSONObject, template: JSONObject) {
        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 16) }
        val inputs = template.keys().asSequence().associateWith { key ->
            body.addView(TextView(context).apply { text = key; setTextColor(Color.WHITE) })
            val value = document.opt(key)
            EditText(context).apply {
                setTextColor(Color.WHITE)
                setText(if (value is JSONArray) (0 until value.length()).joinToString(",") { value.get(it).toString() } else value?.toString().orEmpty())
                body.addView(this)
            }
        }
        AlertDialog.Builder(context).setTitle("Пресет $id").setView(ScrollView(context).apply { addView(body) })
            .setPositiveButton("Применить") { _, _ ->
                val edited = JSONObject(document.toString())
                val parsed = runCatching {
                    inputs.forEach { (key, input) ->
                        val text = input.text.toString().trim()
                        edited.put(key, if (template.get(key) is JSONArray) JSONArray(text.split(',').map { it.trim().toDouble() }) else text.toDouble())
                    }
                }
                if (parsed.isFailure) NeizzirToast.show(context, "Неверное значение параметра") else apply(id, edited)
            }
            .setNeutralButton("Удалить") { _, _ ->
                val failure = runCatching { CustomEditors(context).deletePreset(id) }.exceptionOrNull()
                NeizzirToast.show(context, failure?.message ?: "Пресет $id удалён")
            }
            .setNegativeButton("Отмена", null).show()
    }

    private fun apply(id: Int, document: JSONObject) {
        val app = context.applicationContext
        val request = JSONObject().put("category", "tcp").put("action", "apply").put("id", "edited")
            .put("parameters", JSONObject().put("preset", id).put("document", document))
        fragment.lifecycleScope.launch {
            val failure = runCatching { withContext(Dispatchers.IO) { CustomOperations.install(app, request) } }.exceptionOrNull()
            NeizzirToast.show(app, failure?.let { "Ошибка: ${it.message}" } ?: "Пресет $id применён")
        }
    }
}
