/*
 * Recolors the map by generating tinted tiles into a new scratch directory under the cache, then
 * either passing the outputs to the caller's callback or installing them as the edited map layer
 * with the color saved as a parameter. The scratch directory is deleted in finally, after the
 * callback or install has run, even if generation fails.
 */
package com.norvavex.bronline.neizzir.fragments.custom.map

import android.content.Context
import com.norvavex.bronline.neizzir.activities.main.util.CustomLayers
import com.norvavex.bronline.neizzir.activities.main.util.CustomResources
import com.norvavex.bronline.neizzir.activities.main.util.CustomTextureGenerator
import java.io.File
import java.util.UUID
import org.json.JSONObject

class MapRecolorer(private val mapBaseName: String = "radarmap") {
    data class Result(val processedCount: Int) {
        val message get() = "Карта перекрашена: $processedCount тайлов"
    }

    suspend fun recolor(
        context: Context,
        color: Int,
        onTitle: suspend (String) -> Unit = {},
        onStep: suspend (Int, Int) -> Unit = { _, _ -> },
        prepared: ((Map<String, File>) -> Unit)? = null,
    ): Result {
        // The random UUID gives each call its own directory, so concurrent runs never share files;
        // check throws IllegalStateException if mkdirs returns false.
        val work = File(context.cacheDir, "custom-map-${UUID.randomUUID()}").apply { check(mkdirs()) }
        try {
            onTitle("Подготовка штатных тайлов карты…")
            val outputs = CustomTextureGenerator.generate(context, "map", color, false, work, onStep)
            // Without a callback the generated tiles are installed as the edited map layer
            prepared?.invoke(outputs) ?: CustomResources.installPayload(
                context,
                "map",
                "edited",
                CustomLayers.Payload(outputs),
                parameters = JSONObject().put("color", color),
            )
            // The count is the number of entries in the outputs map, e.g. 3 generated files gives
            // "Карта перекрашена: 3 тайлов".
            return Result(outputs.size)
        } finally { work.deleteRecursively() }
    }
}
