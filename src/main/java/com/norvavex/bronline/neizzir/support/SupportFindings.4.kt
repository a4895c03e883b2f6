package com.norvavex.bronline.neizzir.support

import org.json.JSONArray
import org.json.JSONObject

/**
 * Neizzir — правило-движок. Разбирает диагностический снимок ([Input]) и выдаёт
 * список [Finding].
 */
class SupportFindings {

    /** Одно наблюдение. */
    class Finding(
        val id: String,
        val level: String,
        val title: String,
        val detail: String,
        val advice: String,
    )

    /** Причины последних завершений процесса; нативный крах выделяется отдельной находкой. */
    private fun exits(input: Input, found: MutableList<Finding>) {
        val exits: JSONArray = input.exits ?: return
        /**
         * A LinkedHashMap keeps reasons in first-seen order, so the summary follows the order of
         * the exits array.
         */
        val counts = LinkedHashMap<String, Int>()
        for (index in 0 until exits.length()) {
            // Entries that are not objects, or have no reason, give an empty string and are not
            // counted.
            val reason = exits.optJSONObject(index)?.optString("reason") ?: ""
            if (reason.isNotEmpty()) {
                counts[reason] = (counts[reason] ?: 0) + 1
            }
        }
        /**
         * With no counted reasons nothing is reported, even if a crash file exists.
         */
        if (counts.isEmpty()) return

        val nativeCount = counts["CRASH_NATIVE"] ?: 0
        /**
         * For example, two CRASH_NATIVE exits and one EXIT_SELF give "CRASH_NATIVE×2,
         * EXIT_SELF×1".
         */
        val text = counts.entries.joinToString(", ") { "${it.key}×${it.value}" }
        val crash = crashText(input.nativeCrash)

        // Нативный крах: есть CRASH_NATIVE, либо записан файл краха и процесс завершён сигналом.
        if (nativeCount > 0 || (crash != null && counts.keys.any { it == "SIGNALED" })) {
            // The leading space is needed because this text follows "$text." directly.
            val crashPart = crash?.let { " Последний записанный крах: $it" }
                ?: " Файла краха от libkolson нет: сбой произошёл вне её обработчика."
            found.add(
                Finding(
                    id = "native_crash",
                    level = "problem",
                    title = "Нативный крах игры",
                    detail = "Последние завершения процесса: $text.$crashPart",
                    advice = "Место краха дано как «библиотека+смещение»: client — libblackrussia-client.so, kolson — libkolson.so. Его можно открыть в IDA.",
                ),
            )
            // Only one finding comes out of this method: the native crash replaces the plain exits
            // note.
            return
        }

        val crashPart = crash?.let { " Записанный ранее крах: $it" } ?: ""
        found.add(
            Finding(
                id = "exits",
                level = "note",
                title = "Причины последних завершений процесса",
                detail = "$text.$crashPart",
                advice = "EXIT_SELF — приложение закрылось само; LOW_MEMORY — закрыто системой из-за нехватки памяти; ANR — зависание.",
            ),
        )
    }

    /** Описание первого записанного краха с ненулевым сигналом или null. */
    private fun crashText(nativeCrash: JSONObject?): String? {
        val files = nativeCrash?.optJSONArray("files") ?: return null
        for (index in 0 until files.length()) {
            val item = files.optJSONObject(index) ?: continue
            // A missing signal counts as 0, and such entries are skipped. Only the first entry
            // with a signal is described.
            if (item.optInt("signal", 0) == 0) continue
            val breadcrumbs = item.optJSONArray("breadcrumbs")
            // This uses the last breadcrumb. A missing or empty array gives "—".
            val lastMark = breadcrumbs?.let { if (it.length() > 0) it.optString(it.length() - 1) else null } ?: "—"
            return "${item.optString("signalName")} (код ${item.optString("code")}), адрес сбоя ${item.optString("faultAddress")}, " +
                "место ${item.optString("pc")}, вызвано из ${item.optString("lr")}, ${item.optLong("ageMin")} мин назад. " +
                "Последняя отметка: $lastMark."
        }
        return null
    }
}
