/*
 * Generates foliage textures into a fresh cache directory, either transparent or tinted with one
 * colour, then hands them on. Both public install methods go through generate; installColored
 * stores the colour first. If a prepared callback was given, it receives the texture bytes;
 * otherwise the files are installed as the "edited" foliage payload through CustomResources. The
 * staging directory is deleted whether or not generation succeeds. The returned Result carries the
 * texture count, the mode and the colour.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.content.Context
import android.content.SharedPreferences

import com.norvavex.bronline.neizzir.activities.main.util.CustomLayers
import com.norvavex.bronline.neizzir.activities.main.util.CustomResources
import com.norvavex.bronline.neizzir.activities.main.util.CustomTextureGenerator

import java.io.File
import java.util.UUID

import org.json.JSONObject

class FoliageManager(
    context: Context,
    private val prepared: ((Map<String, ByteArray>) -> Unit)? = null
) {
    enum class Mode(val wireName: String) { TRANSPARENT("transparent"), COLORED("colored") }

    data class Result(
        val appliedCount: Int,
        val mode: Mode,
        val color: Int?
    ) {
        val message get() = if (mode == Mode.TRANSPARENT) "Прозрачная листва установлена: $appliedCount текстур"
            else "Листва перекрашена: $appliedCount текстур"
    }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("custom_prefs", Context.MODE_PRIVATE)

    /**
     * The getter returns -1 when nothing is stored. The setter forces full alpha, so 0x00FF0000 is
     * saved as 0xFFFF0000.
     */
    var selectedColor: Int
        get() = prefs.getInt("foliage_selected_color", -1)
        set(value) = prefs.edit().putInt("foliage_selected_color", 0xFF000000.toInt() or value).apply()

    suspend fun installTransparent(
        onTitle: suspend (String) -> Unit = {},
        onStep: suspend (Int, Int) -> Unit = { _, _ -> }
    ) = generate(Mode.TRANSPARENT, -1, onTitle, onStep)

    suspend fun installColored(
        color: Int,
        onTitle: suspend (String) -> Unit = {},
        onStep: suspend (Int, Int) -> Unit = { _, _ -> }
    ): Result {
        selectedColor = color
        return generate(Mode.COLORED, color, onTitle, onStep)
    }

    private suspend fun generate(
        mode: Mode,
        colorArgb: Int,
        onTitle: suspend (String) -> Unit,
        onStep: suspend (Int, Int) -> Unit
    ): Result {
        // Textures are generated into a temporary cache directory that is always removed afterwards.
        val stage = File(appContext.cacheDir, "custom-foliage-${UUID.randomUUID()}")
        // This runs before the try, so if mkdirs fails the IllegalStateException leaves nothing to
        // delete. The random UUID keeps concurrent runs in separate directories.
        check(stage.mkdirs())
        return try {
            onTitle("Подготовка штатной листвы, включая сезонную…")
            val files = CustomTextureGenerator.generate(
                context = appContext,
                category = "foliage",
                color = colorArgb,
                transparent = mode == Mode.TRANSPARENT,
                directory = stage,
                progress = onStep
            )
            // When prepared is set, invoke returns a non-null Unit and the elvis branch is
            // skipped, so nothing is installed. The bytes are read here, before finally deletes
            // the files.
            prepared?.invoke(files.mapValues { it.value.readBytes() })
                ?: CustomResources.installPayload(
                appContext,
                category = "foliage",
                id = "edited",
                payload = CustomLayers.Payload(files),
                parameters = JSONObject()
                    .put("transparent", mode == Mode.TRANSPARENT)
                    .put("color", colorArgb)
            )
            // The colour is reported only in COLORED mode; transparent results carry null.
            Result(files.size, mode, colorArgb.takeIf { mode == Mode.COLORED })
        } finally { stage.deleteRecursively() }
    }
}
