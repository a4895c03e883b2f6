package com.norvavex.bronline.neizzir.activities.main.commands

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

/**
 * The "Короткие команды" list of NEIZZIR: a short name for each of the launcher's chat commands,
 * kept in NEIZZIR/command_aliases.json through CommandAliasStore. The list is in BuiltinCommands
 * order, so adapter positions are command positions.
 */
class ShortCommandsRepository(private val context: Context) {
    private val store = CommandAliasStore.inFilesDir(context.filesDir)
    private var table = store.load()

    fun ensureInitial() {
        val file = java.io.File(context.filesDir, "NEIZZIR/command_aliases.json")
        if (!file.exists()) runCatching { store.save(table) }
    }

    fun getCommandsList(): List<String> = BuiltinCommands.ALL.map { stock ->
        val name = table.name(stock)
        if (name == stock) stock else "$stock → $name"
    }

    fun loadTo(adapter: ArrayAdapter<String>) {
        table = store.load()
        adapter.clear()
        adapter.addAll(getCommandsList())
        adapter.notifyDataSetChanged()
    }

    fun showAddDialog(adapter: ArrayAdapter<String>) {
        val stockField = EditText(context).apply { hint = "Команда, например ${BuiltinCommands.ALL.first()}" }
        val nameField = EditText(context).apply { hint = "Короткое имя" }
        val form = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(stockField)
            addView(nameField)
        }
        AlertDialog.Builder(context)
            .setTitle("Добавить команду")
            .setView(form)
            .setPositiveButton("Сохранить") { _, _ ->
                val stock = BuiltinCommands.normalize(stockField.text.toString()) ?: ""
                apply(stock, nameField.text.toString(), adapter)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    fun showEditDeleteDialog(position: Int, adapter: ArrayAdapter<String>) {
        val stock = BuiltinCommands.ALL.getOrNull(position) ?: return
        val nameField = EditText(context).apply { setText(table.custom[stock] ?: "") }
        AlertDialog.Builder(context)
            .setTitle(stock)
            .setView(nameField)
            .setPositiveButton("Сохранить") { _, _ -> apply(stock, nameField.text.toString(), adapter) }
            .setNeutralButton("Удалить") { _, _ -> apply(stock, "", adapter) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun apply(stock: String, name: String, adapter: ArrayAdapter<String>) {
        when (table.rename(stock, name)) {
            CommandRenameError.BAD_NAME -> NeizzirToast.show(context, "Неизвестная команда или недопустимое имя", Toast.LENGTH_SHORT)
            CommandRenameError.TAKEN -> NeizzirToast.show(context, "Это имя уже занято", Toast.LENGTH_SHORT)
            null -> {
                runCatching { store.save(table) }
                    .onFailure { NeizzirToast.show(context, "Не удалось сохранить команды: ${it.message}", Toast.LENGTH_SHORT) }
                loadTo(adapter)
            }
        }
    }
}
