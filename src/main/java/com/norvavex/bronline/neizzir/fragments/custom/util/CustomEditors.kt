/*
 * Produces editor data for the sky and TCP categories and turns an edit request into a layer
 * payload of files written to an output directory. snapshot reads the current sky timecyc.json or
 * the saved TCP presets and the TCP template. prepare writes foliage or map textures, or a sky or
 * TCP JSON document, into the given directory and returns them keyed by relative path. The presets
 * folder is shared by snapshot, prepare and deletePreset, and the template fetched into it is used
 * by both snapshot and prepare.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import android.content.Context
import com.norvavex.bronline.neizzir.activities.main.util.CustomLayers
import com.norvavex.bronline.neizzir.activities.main.util.CustomResourceStore
import com.norvavex.bronline.neizzir.activities.main.util.SborksStockResources
import com.norvavex.bronline.neizzir.fragments.custom.manager.FoliageManager
import com.norvavex.bronline.neizzir.fragments.custom.manager.SkySettingsSupport
import com.norvavex.bronline.neizzir.fragments.custom.map.MapRecolorer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class CustomEditors(private val context: Context) {
    /**
     * The parent of the app's external files directory; construction throws if getExternalFilesDir
     * returns null.
     */
    private val root = requireNotNull(context.getExternalFilesDir(null)?.parentFile)
    private val store = CustomResourceStore(root)
    private val presets = File(root, "Custom/tcp/timecyclePresets")

    /**
     * Looks first in the active resource, then at the legacy files/data path, then in the stock
     * resources, and throws with the message below if none has the file.
     */
    private fun currentSky(): File {
        store.active()?.let {
            val file = File(it, "data/timecyc.json"); if (file.isFile) return file
        }
        val legacy = File(root, "files/data/timecyc.json")
        if (legacy.isFile) return legacy
        return requireNotNull(SborksStockResources.prepare(context).file("data/timecyc.json")) {
            "Не найден timecyc.json"
        }
    }

    // Downloads the TCP template into the presets folder on first use.
    private suspend fun template(): File {
        // Once the template is on disk, no network request is made.
        val local = File(presets, "timecyclePreset.json"); if (local.isFile) return local
        val repository = CustomCatalogRepository(context)
        val item = repository.fetchIndex("tcp").firstOrNull { it.path.endsWith("/timecyclePreset.json") }
            ?: error("Нет шаблона TCP")
        // The part of the item path before the last slash is passed as the remote folder, and the
        // files go into presets.
        repository.downloadFiles(item.path.substringBeforeLast('/'), listOf(item), presets)
        return local
    }

    /**
     * Categories other than sky and tcp give an empty object.
     */
    suspend fun snapshot(category: String): JSONObject = when (category) {
        "sky" -> JSONObject()
            .put("document", JSONArray(currentSky().readText()))
            .put("fields", JSONArray().apply {
                SkySettingsSupport.allFields.forEach { field ->
                    put(JSONObject().put("key", field.key).put("title", field.title)
                        .put("description", field.description)
                        .put("length", field.kind.arrayLength ?: 1)
                        .put("channels", when {
                            // The key suffix is checked before the kind, so a key ending in ARGB
                            // gets "ARGB" whatever its kind.
                            field.key.endsWith("ARGB") -> "ARGB"
                            field.key.endsWith("RGBA") -> "RGBA"
                            field.kind == SkySettingsSupport.FieldKind.RGB -> "RGB"
                            else -> ""
                        })
                        .put("basic", SkySettingsSupport.basicFields.any { it.key == field.key })) } })
        "tcp" -> {
            val schema = JSONObject(template().readText())
            val values = JSONArray()
            // Sorting is by name, so timecyclePreset10 comes before timecyclePreset4. Names that
            // do not match, such as the template itself, and ids outside 4..255 are skipped. A
            // missing folder gives no presets.
            presets.listFiles()?.sortedBy { it.name }?.forEach { file ->
                val id = Regex("timecyclePreset([0-9]+)\\.json").matchEntire(file.name)?.groupValues?.get(1)?.toIntOrNull()
                if (id != null && id in 4..255)
                    values.put(JSONObject().put("id", id).put("document", JSONObject(file.readText())))
            }
            // The result is 0 when there is no active resource or no tcp layer, and also when the
            // layer's parameters lack preset, because optInt defaults to 0.
            val active = store.active()?.let {
                CustomLayers.read(it).getJSONObject("layers").optJSONObject("tcp")
                    ?.optJSONObject("parameters")?.optInt("preset")
            } ?: 0
            JSONObject().put("template", schema).put("presets", values).put("activePreset", active)
        }
        else -> JSONObject()
    }

    suspend fun prepare(request: JSONObject, directory: File, progress: (String, Int, Int) -> Unit): CustomLayers.Payload {
        val category = request.getString("category")
        val parameters = request.optJSONObject("parameters") ?: JSONObject()
        check(directory.isDirectory || directory.mkdirs())
        // Linked maps keep entries in the order they were written.
        val textures = linkedMapOf<String, File>()
        val files = linkedMapOf<String, File>()
        when (category) {
            "foliage" -> {
                // Texture names are lowercased both for the file path and for the map key.
                val manager = FoliageManager(context) { files ->
                    files.forEach { (name, bytes) ->
                        CustomResourceStore.child(directory, name.lowercase()).apply {
                            check(parentFile!!.isDirectory || parentFile!!.mkdirs()); writeBytes(bytes)
                            textures[name.lowercase()] = this
                        }
                    }
                }
                // Transparent is the default, and the stock action forces it even if a color is
                // given.
                if (parameters.optBoolean("transparent", true) || request.optString("action") == "stock") {
                    manager.installTransparent({ progress(it, 0, 0) }) { done, total ->
                        progress("Подготовка листвы…", done, total)
                    }
                } else manager.installColored(parameters.optInt("color", -1), { progress(it, 0, 0) }) { done, total ->
                    progress("Покраска листвы…", done, total)
                }
            }
            "map" -> MapRecolorer().recolor(context, parameters.optInt("color", -1),
                { progress(it, 0, 0) },
                { done, total -> progress("Перекраска карты…", done, total) }) { out -> retain(directory, textures, out) }
            "sky" -> {
                val document = JSONArray(currentSky().readText())
                val slot = parameters.optInt("weather", -1)
                // Without times, all eight periods 0..7 are targeted.
                val times = parameters.optJSONArray("times")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: (0..7).toList()
                // A slot of -1 means no single weather and becomes null below. For example, slot 3
                // passes only if the document has at least 4 entries.
                require(slot in -1 until document.length()); require(times.all { it in 0..7 })
                val changes = parameters.getJSONObject("values")
                // An unknown key throws. Array values are joined with commas, so [255,128,0]
                // becomes "255,128,0".
                val values = changes.keys().asSequence().associate { key ->
                    val field = SkySettingsSupport.allFields.firstOrNull { it.key == key } ?: error("Неизвестное поле неба: $key")
                    field to changes.get(key).let { if (it is JSONArray) (0 until it.length()).joinToString(",") { i -> it.get(i).toString() } else it.toString() }
                }
                SkySettingsSupport.applyOverrides(document, SkySettingsSupport.resolveTargets(document, slot.takeIf { it >= 0 }, times), values)
                val file = File(directory, "timecyc.json").apply { writeText(document.toString()) }
                files["data/timecyc.json"] = file
            }
            "tcp" -> {
                val id = parameters.getInt("preset")
                require(id in 4..255) { "ID TCP должен быть от 4 до 255" }
                // A document sent inline takes priority over the saved preset file.
                val document = parameters.optJSONObject("document")
                    ?: File(presets, "timecyclePreset$id.json").takeIf(File::isFile)?.let { JSONObject(it.readText()) }
                    ?: error("Нет выбранного пресета")
                val schema = JSONObject(template().readText())
                // Every template key must be present, since get throws on a missing key. Arrays
                // must match the template length and hold finite numbers, and getDouble throws on
                // non-numeric items. Keys found only in the document are not checked.
                schema.keys().asSequence().forEach { key ->
                    val expected = schema.get(key)
                    val actual = document.get(key)
                    if (expected is JSONArray) {
                        require(actual is JSONArray && actual.length() == expected.length()) { "Неверный параметр TCP: $key" }
                        for (i in 0 until actual.length()) require(actual.getDouble(i).isFinite())
                    }
                    else require(actual is Number && actual.toDouble().isFinite()) { "Неверный параметр TCP: $key" }
                }
                // optInt yields 0 for a missing key, so an absent TimePeriod or Weather passes as
                // 0.
                require(document.optInt("TimePeriod") in 0..7 && document.optInt("Weather") in 0..21) { "Период: 0–7, погода: 0–21" }
                val file = File(directory, "timecyclePreset$id.json").apply { CustomResourceStore.write(this, document) }
                // Copying into presets lets the preset show up in later snapshots.
                CustomResourceStore.copy(file, File(presets, file.name))
                files["data/timecyclePresets/${file.name}"] = file
            }
        }
        return CustomLayers.Payload(textures, files = files)
    }

    // Copies recolored textures into the output directory and records them.
    private fun retain(directory: File, textures: MutableMap<String, File>, source: Map<String, File>) =
        source.forEach { (key, file) -> val target = CustomResourceStore.child(directory, key); CustomResourceStore.copy(file, target); textures[key] = target }

    fun deletePreset(id: Int) {
        require(id in 4..255)
        // Read the same way as in snapshot, but null stays null here, so with no active TCP any id
        // may be deleted.
        val active = store.active()?.let {
            CustomLayers.read(it).getJSONObject("layers").optJSONObject("tcp")
                ?.optJSONObject("parameters")?.optInt("preset")
        }
        check(active != id) { "Сначала сбросьте активный TCP на сток" }
        val file = File(presets, "timecyclePreset$id.json")
        // A missing file is not an error; only a failed delete throws.
        if (file.exists()) check(file.delete()) { "Не удалось удалить пресет" }
    }
}
