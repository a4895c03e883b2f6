package com.norvavex.bronline.neizzir.support

import kotlin.math.max
import org.json.JSONException

/**
 * Превращает структурные строки журнала в выводы: [PROBLEM] или [NOTE].
 */
object SupportFindings {

    class Finding(
        val id: String,
        val level: String,
        val title: String,
        val detail: String,
        val advice: String
    )

    const val PROBLEM = "problem"
    const val NOTE = "note"

    private fun field(line: String, name: String): String? = SupportAnalysis.field(line, name)

    private fun stage(line: String): String? = field(line, "stage")

    @Throws(JSONException::class)
    fun analyze(input: Input): List<Finding> {
        // Findings are listed in the order of these calls, group by group.
        val found = mutableListOf<Finding>()
        launch(input, found)
        authorization(input, found)
        aroundVpn(input, found)
        game(input, found)
        exits(input, found)
        androidId(input, found)
        attestation(input, found)
        environment(input, found)
        server(input, found)
        return found
    }

    // --- группа «запуск» ------------------------------------------------

    private fun launch(input: Input, out: MutableList<Finding>) {
        val j = input.journal
        val cancelled = j.lastOrNull { stage(it) == "P9_launch_cancelled" }
        if (cancelled != null) {
            // The last equal string is the same line that lastOrNull returned, because both
            // searches run from the end.
            val idx = j.lastIndexOf(cancelled)
            val msg = field(cancelled, "msg").orEmpty()
            // The window takes up to 40 lines before the cancellation, plus everything after it,
            // and max keeps the start at 0 near the top. With idx 100 it starts at 60; with idx 10
            // it starts at 0.
            val parts = j.subList(max(0, idx - 40), j.size)
                .filter { stage(it) == "P8_path_part" }

            val detail = StringBuilder(
                "Запуск отменён на этапе «${field(cancelled, "at")}»: " +
                    "${field(cancelled, "cls")}: $msg."
            )
            // A missing or empty frames field adds nothing.
            field(cancelled, "frames").takeUnless { it.isNullOrEmpty() }?.let {
                detail.append(" Место в коде: $it.")
            }
            var advice = "Пришлите этот отчёт разработчику: место и причина записаны выше."
            // With no path parts in the window, the detail gets no path remark and the advice
            // stays generic.
            if (parts.isNotEmpty()) {
                val variant = parts.firstOrNull {
                    field(it, "same") == "false" && field(it, "caseOnly") != "true"
                }
                val caseFork = parts.firstOrNull { field(it, "caseOnly") == "true" }
                when {
                    variant != null -> {
                        detail.append(
                            " Часть пути «${field(variant, "name")}» ведёт в другое место"
                        )
                        field(variant, "canonical").takeUnless { it.isNullOrEmpty() }
                            ?.let { detail.append(" (…$it)") }
                        detail.append(
                            if (field(variant, "link") == "true") ": это символьная ссылка."
                            else ": система отдаёт для неё другой настоящий путь, хотя ссылкой она не числится."
                        )
                        advice = "Удалите или переименуйте эту папку/файл в данных игры " +
                            "(её могла создать сборка, файловый менеджер или клонер) " +
                            "и запустите игру снова."
                    }
                    caseFork != null -> {
                        detail.append(
                            " Часть пути «${field(caseFork, "name")}» записана на диске в другом регистре (${field(caseFork, "stored")}); ссылки нет."
                        )
                        advice = "Это отличие только в регистре букв; актуальный лаунчер такой путь принимает. " +
                            "Если запуск всё равно отменён — нужен этот отчёт."
                    }
                    else ->
                        detail.append(" По частям пути расхождений не найдено: причина не в ссылке на диске.")
                }
            }
            out += Finding(
                "launch_cancelled", PROBLEM, "Запуск игры отменён", detail.toString(), advice
            )
        }

        // P2/P3 — только заметки, не проблемы.
        j.lastOrNull { stage(it) == "P2_cache_small" }?.let {
            // Only the last entry of a stage is used, so each note appears at most once.
            out += Finding(
                "game_not_downloaded", NOTE, "Игра не загружена",
                "Кэш игры занимает ${field(it, "mb")} МБ — это не повреждение, файлы игры ещё не скачаны или скачаны не полностью.",
                "Нажать «Загрузить игру» и дождаться конца загрузки."
            )
        }
        j.lastOrNull { stage(it) == "P3_cache_invalid" }?.let {
            out += Finding(
                "cache_invalid", NOTE, "Проверка кэша игры не пройдена",
                "Состояние: ${field(it, "state")}, несовпадений: ${field(it, "mismatches")}" +
                    (field(it, "first").takeUnless { it.isNullOrEmpty() }?.let { ", первые: $it" }
                        ?: "") + ".",
                "«Починить игру» докачает эти файлы."
            )
        }
    }

}
