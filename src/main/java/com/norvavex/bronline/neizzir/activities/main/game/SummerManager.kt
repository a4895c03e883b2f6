/*
 * Brings weather.json and two optional texture archives under files into line with the summer and
 * removeCarSnow flags. The weather text comes from the existing file or from the raw resource.
 * WinterSeason.weather receives that text along with the stock text, and the result is written
 * back only when the file is missing or the text changed. Each texture pair is an .astc.zip
 * archive plus its .tmb thumbnail under NEIZZIR. A false flag deletes both files; a true one
 * copies the raw resources through synced temp files, skipping files that already match.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.content.Context
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.CustomResourceStore
import com.norvavex.bronline.neizzir.activities.main.util.SborksStockResources
import com.norvavex.bronline.neizzir.activities.main.util.WinterSeason
import java.io.File

object SummerManager {
    fun apply(context: Context, files: File, summer: Boolean, removeCarSnow: Boolean) {
        val weather = CustomResourceStore.child(files, "data/weather.json")
        val stockWeather = context.resources.openRawResource(R.raw.weather)
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        // Without a weather.json the stock text is the input, and the condition below forces a
        // write even if the text is unchanged.
        val content = if (weather.isFile) weather.readText() else stockWeather
        val updated = WinterSeason.weather(content, stockWeather, summer)
        if (!weather.isFile || updated != content) {
            SborksStockResources.write(weather, updated)
        }
        // The snow pair follows the summer flag, while the car-snow pair follows removeCarSnow.
        prepareTexturePair(context, files, "snow", summer, R.raw.snow, R.raw.snow_thumbnail)
        prepareTexturePair(context, files, "del_car_snow", removeCarSnow, R.raw.del_car_snow, R.raw.del_car_snow_thumbnail)
    }

    private fun prepareTexturePair(context: Context, files: File, name: String, enabled: Boolean, archive: Int, thumbnail: Int) {
        listOf(".astc.zip" to archive, ".astc.zip.tmb" to thumbnail).forEach { (suffix, resource) ->
            val file = CustomResourceStore.child(files, "NEIZZIR/$name$suffix")
            if (!enabled) {
                // If delete fails, check throws and the second file of the pair is not processed.
                if (file.exists()) check(file.delete()) { "Не удалось отключить ${file.name}" }
                return@forEach
            }
            val content = context.resources.openRawResource(resource).use { it.readBytes() }
            // Файл уже совпадает с ресурсом — перезаписывать не нужно.
            if (file.isFile && file.length() == content.size.toLong() && file.readBytes().contentEquals(content)) {
                return@forEach
            }
            // check throws IllegalStateException when the parent is neither a directory nor
            // creatable.
            check(file.parentFile.run { isDirectory || mkdirs() })
            val tmp = File.createTempFile(".winter-", ".tmp", file.parentFile)
            try {
                tmp.outputStream().use {
                    it.write(content)
                    it.fd.sync()
                }
                CustomResourceStore.replaceFile(tmp, file)
            } finally {
                // Deleting in finally clears the temp file when the write or replaceFile throws.
                tmp.delete()
            }
        }
    }
}
