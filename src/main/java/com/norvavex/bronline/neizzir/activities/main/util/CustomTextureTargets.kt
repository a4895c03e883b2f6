/*
 * Classifies texture entries: radar map tiles by path pattern, and foliage as stock textures whose
 * base names appear in a bundled asset list.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import java.util.Locale

object CustomTextureTargets {

    /**
     * Matches, for example, maptilesen/radar7.btx under any folder; one to three digits are
     * allowed, and isMap lowercases the entry first.
     */
    private val mapRegex = Regex("""(?:.*/)?maptiles(?:en)?/radar[0-9]{1,3}\.btx""")

    fun isMap(entry: String): Boolean = mapRegex.matches(entry.lowercase(Locale.ROOT))

    internal fun foliage(context: Context, stock: CustomStockSource): List<CustomStockSource.Texture> {
        val names = context.assets.open("custom_foliage_names.txt")
            .bufferedReader()
            .use { it.readLines() }
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
            .toSet()
        return stock.textures().filter { it.entry.substringAfterLast('/').removeSuffix(".btx") in names }
    }
}
