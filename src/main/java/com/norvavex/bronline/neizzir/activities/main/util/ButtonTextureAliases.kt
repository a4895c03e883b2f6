/*
 * Reads button texture rename rules from the app's "touchscreen" raw JSON resource and uses them
 * to make files reachable under additional names. parse walks the "config" controls, pairs
 * texturesOld and texturesNew by position, and maps each normalized old name to the set of new
 * names. expand then indexes files by lowercase name and adds each alias that is not already
 * taken.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ButtonTextureAliases {

    const val SELECTION_FORMAT = "buttons_format"
    const val FORMAT = 1

    fun load(context: Context): Map<String, Set<String>> {
        val resourceId = context.resources.getIdentifier(
            "touchscreen",
            "raw",
            context.packageName
        )

        // getIdentifier returns 0 when no such resource exists; error throws
        // IllegalStateException.
        if (resourceId == 0) {
            error("Нет конфигурации кнопок: обновите лаунчер")
        }

        val rawJson: String = context.resources
            .openRawResource(resourceId)
            .bufferedReader()
            .use { reader -> reader.readText() }

        return parse(rawJson)
    }

    fun parse(json: String): Map<String, Set<String>> {
        val controls: JSONArray = JSONObject(json).getJSONArray("config")

        // More than 512 controls is rejected with IllegalArgumentException before any parsing.
        require(controls.length() <= 512) {
            "Слишком много элементов управления"
        }

        val result: MutableMap<String, MutableSet<String>> = linkedMapOf()

        for (index: Int in 0 until controls.length()) {
            val control: JSONObject = controls.getJSONObject(index)

            // Controls without texturesOld are skipped, but once it is present texturesNew is
            // required, and getJSONArray throws if it is missing.
            val oldTextures: JSONArray = control.optJSONArray("texturesOld") ?: continue
            val newTextures: JSONArray = control.getJSONArray("texturesNew")

            // Names are paired by index, so extra new names beyond the old list's length are
            // ignored.
            require(oldTextures.length() <= newTextures.length()) {
                "Несовместимая конфигурация кнопок"
            }

            for (textureIndex: Int in 0 until oldTextures.length()) {
                val oldName: String = parseName(oldTextures.getString(textureIndex))
                val newName: String = parseName(newTextures.getString(textureIndex))

                // Identical names add nothing; repeated pairs collapse in the set, and linked
                // collections keep first-seen order.
                if (oldName != newName) {
                    result.getOrPut(oldName, ::linkedSetOf).add(newName)
                }
            }
        }

        check(result.isNotEmpty()) {
            "Не найдены имена кнопок нового HUD"
        }

        return result
    }

    fun expand(
        files: List<File>,
        aliases: Map<String, Set<String>>
    ): Map<String, File> {
        val result: LinkedHashMap<String, File> = linkedMapOf()

        // Real file names are inserted first, so putIfAbsent below never lets an alias replace an
        // existing file. For files A.btx and b.btx with aliases a.btx→{b.btx, c.btx}, the result
        // is a.btx→A.btx, b.btx→b.btx, c.btx→A.btx.
        files.forEach { file: File ->
            result[file.name.lowercase()] = file
        }

        files.forEach { file: File ->
            aliases[file.name.lowercase()].orEmpty().forEach { alias: String ->
                result.putIfAbsent(alias, file)
            }
        }

        return result
    }

    private fun parseName(value: String): String {
        // Names must be 1–160 characters from letters, digits, underscore, parentheses, space, dot
        // and hyphen, and must not be "." or ".."; for example "Btn_Fire" becomes "btn_fire.btx".
        require(value.matches(Regex("[A-Za-z0-9_() .-]{1,160}")) && value != "." && value != "..")
        return "${value.lowercase()}.btx"
    }
}
