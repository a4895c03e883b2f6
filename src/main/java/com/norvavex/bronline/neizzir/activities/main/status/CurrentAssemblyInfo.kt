/*
 * Builds the "Сборка" block of the launcher status from the game's NEIZZIR/settings.cfg. `text`
 * takes the parent of the app's external files directory as its base and reads config/sborks.json,
 * falling back to config/sborks-resources/state.json for the selection state. It then describes
 * either the files directory itself or the chosen folder under sborks. `describe` puts a "Сборка:
 * <title>" line on top and drops the cfg's own title line and ChannelID lines. Missing, oversized
 * or unparsable files end up as fixed messages or fallback titles instead of exceptions.
 */
package com.norvavex.bronline.neizzir.activities.main.status

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Источник истины для раздела «Сборка» в статусе лаунчера.
 *
 * В первую очередь читаем реально активный файл NEIZZIR/settings.cfg игровой сборки.
 * Если cfg ещё не создан первым запуском, используем только состояние выбора из sborks.json.
 */
object CurrentAssemblyInfo {

    /**
     * Matches a line that begins with "Сборка", optional spaces and a colon, in any case; it both
     * finds the title and removes that line from the payload.
     */
    private val titleLine = Regex("^Сборка\\s*:", RegexOption.IGNORE_CASE)

    /**
     * Takes the first trimmed, BOM-stripped cfg line that matches and keeps what follows its first
     * colon, so "Сборка: Alpha" gives "Alpha"; an empty value or a missing cfg gives `fallback`.
     */
    fun title(folder: File, fallback: String): String {
        val raw = config(folder)
        return raw.lineSequence()
            .map { it.trim().removePrefix("\uFEFF") }
            .firstOrNull { titleLine.containsMatchIn(it) }
            ?.substringAfter(':')
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: fallback
    }

    /**
     * Возвращает только блок выбранной/игровой сборки без технического ChannelID
     * для отображения в интерфейсе.
     */
    fun text(context: Context): String = runCatching {
        loadText(context)
    }.getOrDefault("Сборка: не удалось прочитать текущий выбор")

    private fun loadText(context: Context): String {
        val files = context.getExternalFilesDir(null)
            ?: return "Сборка: папка игры недоступна"
        val base = files.parentFile
            ?: return "Сборка: папка игры недоступна"

        val selectedFile = File(base, "config/sborks.json")
        val selectionJson = json(selectedFile)
        val stateJson = json(File(base, "config/sborks-resources/state.json"))
        // sborks.json wins whenever it parses; state.json stands in only when it does not.
        // `launcherTitle` still comes from state.json alone.
        val state = selectionJson ?: stateJson

        val selected = state?.optString("selected").orEmpty()
        // With no state at all the mode is "launcher". Otherwise a missing "mode" key defaults to
        // "menu" only when something is selected.
        val mode = state?.optString("mode", if (selected.isEmpty()) "launcher" else "menu") ?: "launcher"
        val launcherTitle = stateJson?.optString("launcher_title")
            ?.takeIf { it.isNotBlank() }
            ?: "Базовые ресурсы"

        // Launcher mode with nothing selected describes the cfg under the files directory. Menu
        // mode with an empty selection gives a fixed line, and any selection goes through the
        // folder check below.
        if (mode != "menu" && selected.isEmpty()) {
            return describe(files, launcherTitle)
        }

        if (selected.isEmpty()) {
            return "Сборка: Базовые ресурсы"
        }

        // Canonical paths resolve ".." and symlinks, and the parent check accepts only a direct
        // child of sborks. "a/b" or "../x" therefore counts as unavailable.
        val sborks = File(base, "sborks").canonicalFile
        val selectedDirectory = File(sborks, selected).canonicalFile
        if (selectedDirectory.parentFile != sborks || !selectedDirectory.isDirectory) {
            return "Сборка: $selected (папка недоступна)"
        }

        return describe(selectedDirectory, selected)
    }

    private fun describe(folder: File, fallback: String): String {
        val raw = config(folder)
        val title = title(folder, fallback)
        // All other lines are kept, blank ones included. For example, "Сборка: X / ChannelID: 5 /
        // Автор: Y" becomes "Сборка: X / Автор: Y".
        val safePayload = raw.lineSequence()
            .map { it.trim().removePrefix("\uFEFF") }
            .filterNot { line ->
                line.startsWith("ChannelID:", ignoreCase = true) ||
                    titleLine.containsMatchIn(line)
            }
            .toList()
        return (listOf("Сборка: $title") + safePayload)
            .joinToString("\n")
            .trim()
    }

    /**
     * Both the NEIZZIR folder and settings.cfg are looked up case-insensitively. Empty files,
     * files over 64 KiB and read errors all yield "".
     */
    private fun config(folder: File): String = runCatching {
        folder.listFiles()
            ?.firstOrNull { it.isDirectory && it.name.equals("NEIZZIR", ignoreCase = true) }
            ?.listFiles()
            ?.firstOrNull { it.name.equals("settings.cfg", ignoreCase = true) && it.isFile }
            ?.takeIf { it.length() in 1L..65536L }
            ?.readText(Charsets.UTF_8)
            .orEmpty()
    }.getOrDefault("")

    private fun json(file: File): JSONObject? = runCatching {
        // Because runCatching is inline, this `return null` leaves `json` itself. Non-files and
        // files that are empty or over 4 MiB are skipped, and parse errors also give null.
        if (!file.isFile || file.length() !in 1L..(4L * 1024L * 1024L)) return null
        JSONObject(file.readText(Charsets.UTF_8))
    }.getOrNull()
}
