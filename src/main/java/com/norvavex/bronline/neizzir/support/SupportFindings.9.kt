package com.norvavex.bronline.neizzir.support

import org.json.JSONArray
import org.json.JSONObject

object SupportFindings {

    /**
     * Входные данные для анализа.
     */
    class Input(
        val journal: List<String>,
        val logcat: String,
        val environment: JSONObject?,
        val attestation: JSONObject?,
        val nativeCrash: JSONObject?,
        val exits: JSONArray?,
        val server: JSONObject? = null
    )

    class Finding(
        val id: String,
        val level: String,     // "problem" — проблема, иначе заметка
        val title: String,
        val detail: String,
        val advice: String
    )

    /**
     * Returns the latest matching journal line, or null when none matches.
     */
    private fun lastContaining(journal: List<String>, needle: String): String? =
        journal.lastOrNull { it.contains(needle) }

    /**
     * Null maps to a dash, so an unknown value stays distinct from "no".
     */
    private fun yes(v: Boolean?): String = when (v) {
        true -> "да"
        false -> "нет"
        null -> "—"
    }

    /**
     * Builds one object per finding, in list order.
     */
    fun toJson(findings: List<Finding>): JSONArray = JSONArray().apply {
        for (f in findings) {
            put(
                JSONObject()
                    .put("id", f.id)
                    .put("level", f.level)
                    .put("title", f.title)
                    .put("detail", f.detail)
                    .put("advice", f.advice)
            )
        }
    }

    fun toText(findings: List<Finding>): String = buildString {
        // An empty list yields one fixed line rather than an empty string.
        if (findings.isEmpty()) {
            append("Распознанных проблем нет.\n")
            return@buildString
        }
        // Numbering starts at 1. Any level other than exactly "problem" is printed as a note, and
        // each entry ends with a blank line.
        findings.forEachIndexed { i, f ->
            val tag = if (f.level == "problem") "[ПРОБЛЕМА] " else "[заметка] "
            append(i + 1).append(". ").append(tag).append(f.title).append('\n')
            append("   ").append(f.detail).append('\n')
            append("   Что делать: ").append(f.advice).append("\n\n")
        }
    }
}
