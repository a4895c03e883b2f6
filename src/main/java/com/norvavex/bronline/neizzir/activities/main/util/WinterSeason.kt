/*
 * Adds or removes winter-season resource directives in text config line lists and sets the snow
 * flag in a weather JSON config. models and textures each pass reconcile a managed set, whose
 * lines are all dropped, and an enabled set, whose lines are copied back from the stock config
 * beside their stock neighbours. In summer no map models are enabled and only the car textures
 * stay. Lines are matched by directive keys, so command case and text after # or ; do not count.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object WinterSeason {
    val mapEntries = listOf(
        "data/maps/IDE/Season_Winter/winter.ide",
        "data/maps/IDE/Season_Winter/lod.ide",
        "data/maps/Season_winter/va_roads.ipl",
        "data/maps/Season_winter/snowdrifts.ipl",
        "data/maps/Season_winter/ice.ipl",
        "data/maps/Season_winter/winter_objects.ipl",
        "data/maps/Season_winter/foliage_snow.ipl"
    )
    private const val MAP_TEXTURES = "TEXDB textures/season_winter26"
    private const val CAR_TEXTURES = "TEXDB textures/br_tex_cars_winter"

    /**
     * Holds the mesh entry plus one command per map path, chosen by extension; for example
     * data/maps/Season_winter/ice.ipl becomes IPL data/maps/season_winter/ice.ipl.
     */
    private val mapModels = buildSet {
        add("CDIMAGE mesh/season_winter26.bpc")
        mapEntries.mapTo(this) {
            val command = if (it.endsWith(".ide")) "IDE" else "IPL"
            "$command ${it.lowercase(Locale.ROOT)}"
        }
    }

    // Older winter resource names: always removed, never enabled again.
    private val legacyModels = setOf(
        "CDIMAGE mesh/br_map_winter.bpc",
        "IDE data/maps/ide/brmap_winter.ide",
        "IDE data/maps/ide/winter_mod25.ide",
        "IPL data/maps/level_winter/brmap_winter.ipl",
        "IPL data/maps/level_winter/winter_mod25.ipl"
    )

    private val legacyTextures = setOf(
        "TEXDB textures/event_snow2025",
        "TEXDB textures/br_tex_map_winter"
    )

    /**
     * Keeps mapEntries order and returns each path whose ResourceMountPolicy key is absent from
     * archiveNames.
     */
    fun missingMapEntries(archiveNames: Set<String>): List<String> =
        mapEntries.filterNot { ResourceMountPolicy.key(it) in archiveNames }

    fun models(lines: List<String>, stock: List<String>, summer: Boolean): List<String> =
        reconcile(lines, stock, mapModels + legacyModels, if (summer) emptySet() else mapModels)

    fun textures(lines: List<String>, stock: List<String>, summer: Boolean): List<String> =
        reconcile(
            lines, stock,
            legacyTextures + MAP_TEXTURES + CAR_TEXTURES,
            if (summer) setOf(CAR_TEXTURES) else setOf(MAP_TEXTURES, CAR_TEXTURES)
        )

    /**
     * Unparsable text falls back to stock, and a missing snow object is taken from stock, so stock
     * must parse or JSONException escapes; output is two-space indented with a trailing newline.
     */
    @Throws(JSONException::class)
    fun weather(text: String, stock: String, summer: Boolean): String {
        val current = try {
            JSONObject(text)
        } catch (e: JSONException) {
            JSONObject(stock)
        }
        val snow = (current.optJSONObject("snow") ?: JSONObject(stock).getJSONObject("snow"))
            .put("enabled", !summer)
        current.put("snow", snow)
        return current.toString(2) + "\n"
    }

    private val argumentSeparator = Regex("\\s+")

    /**
     * Returns null when no argument follows the command, as for END or blank lines, so such lines
     * are never managed.
     */
    private fun directive(line: String): String? {
        val body = line.trimStart(*charArrayOf()).substringBefore('#').substringBefore(';').trim()
        val parts = body.split(argumentSeparator, limit = 2)
        if (parts.size != 2) return null
        val command = parts[0].uppercase(Locale.ROOT)
        return "$command ${ResourceMountPolicy.key(parts[1])}"
    }

    private fun reconcile(
        lines: List<String>,
        stock: List<String>,
        managed: Set<String>,
        enabled: Set<String>
    ): List<String> {
        val result = lines.filterNot { directive(it) in managed }.toMutableList()
        // keys stays aligned with result because each insertion below goes into both at the same
        // index.
        val keys = result.map(::directive).toMutableList()
        val stockKeys = stock.map(::directive)
        // Throws IllegalArgumentException before any insertion if an enabled key has no stock line
        // to copy.
        require(enabled.all { it in stockKeys }) { "В штатном конфиге нет зимних ресурсов" }

        // Example: stock [A, W, B], lines [A, B, END], W enabled: next finds B at 1, so W is
        // inserted at 1, giving [A, W, B, END].
        stockKeys.forEachIndexed { index, key ->
            if (key in enabled && key !in keys) {
                // Insert before the next stock neighbour already present, else after the previous one,
                // else before END, else at the end.
                val next = ((index + 1) until stock.size).firstNotNullOfOrNull { position ->
                    stockKeys[position]?.let(keys::indexOf)?.takeIf { it >= 0 }
                }
                val previous = ((index - 1) downTo 0).firstNotNullOfOrNull { position ->
                    stockKeys[position]?.let(keys::lastIndexOf)?.takeIf { it >= 0 }
                }
                val target = next
                    ?: previous?.plus(1)
                    ?: result.indexOfFirst { it.trim().equals("END", ignoreCase = true) }.takeIf { it >= 0 }
                    ?: result.size
                result.add(target, stock[index])
                keys.add(target, key)
            }
        }
        return result
    }
}
