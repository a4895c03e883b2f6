/*
 * Turns a JSON change command into an Input and then installs it. resolve snapshots the resource
 * state, validates the category and, for skins and accessories, the chosen target. It then gathers
 * the files: none for stock actions or editor categories, a downloaded catalog item, or a local
 * sound file. For editor categories it also generates a payload inside a fresh cache directory.
 * install runs resolve, then checks inside CustomResources.edit that the state still matches the
 * snapshot before handing everything to CustomInstaller; closing the Input afterwards deletes that
 * directory.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import com.norvavex.bronline.neizzir.fragments.custom.sounds.LocalSoundRepository
import com.norvavex.bronline.neizzir.fragments.custom.sounds.SoundCategory
import com.norvavex.bronline.neizzir.fragments.custom.util.CustomAccess
import com.norvavex.bronline.neizzir.fragments.custom.util.CustomCatalogRepository
import com.norvavex.bronline.neizzir.fragments.custom.util.CustomEditors
import java.io.Closeable
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

object CustomOperations {
    class Input(
        val command: JSONObject,
        val files: List<File>,
        val generated: CustomLayers.Payload?,
        val previousState: String,
        private val temporary: File?
    ) : Closeable {
        override fun close() {
            // The name check restricts recursive deletion to directories carrying the prefix that
            // resolve gives them; any other name makes check throw before anything is deleted.
            temporary?.let { check(it.name.startsWith("custom-editor-")); it.deleteRecursively() }
        }
    }

    /** Fetches, validates and renders the requested change. */
    suspend fun resolve(
        context: Context,
        command: JSONObject,
        progress: (String, Int, Int) -> Unit = { _, _, _ -> }
    ): Input {
        val root = requireNotNull(context.getExternalFilesDir(null)?.parentFile)
        // The snapshot is taken before any download, so install can detect a build that changed
        // during the slow fetch.
        val previousState = CustomResourceStore(root).state().toString()
        val category = command.getString("category")
        require(category in CustomCatalogRepository.allCategories)
        // A missing parameters object is created and stored back into the command, so the model
        // put below travels with the command to the installer.
        val parameters = command.optJSONObject("parameters") ?: JSONObject().also { command.put("parameters", it) }
        // Unless the all flag is set, skins and accessories need a target id from the allowed
        // list, and its model is copied into the parameters.
        if (category in setOf("skins", "accessories") && !command.optBoolean("all")) {
            val allowed = CustomAccess.targets(context, category)
            val selected = (0 until allowed.length()).map { allowed.getJSONObject(it) }
                .firstOrNull { it.getString("id") == command.optString("target") }
                ?: error("Выберите ID из справочника")
            parameters.put("model", selected.getString("model"))
        }
        val repository = CustomCatalogRepository(context)
        val id = command.optString("id")
        val files = when {
            command.optString("action") == "stock" || category in CustomCatalogRepository.editors -> emptyList()
            !id.startsWith("local:") -> {
                // The local catalog is searched before the remote one, so a local entry with the
                // same id wins.
                val item = repository.localCatalog(category).firstOrNull { it.item.id == id }?.item
                    ?: repository.catalog(category).firstOrNull { it.item.id == id }?.item
                    ?: error("Вариант отсутствует в каталоге")
                CustomAccess.check(context, repository, item)
                repository.downloadItem(item) { done, total -> progress("Загрузка…", done, total) }
            }
            else -> {
                // Ids with the local: prefix are accepted only for sounds (HIT list) and genrl
                // (GUN list).
                require(category in setOf("sounds", "genrl"))
                val sounds = LocalSoundRepository(context)
                val local = sounds.list(if (category == "sounds") SoundCategory.HIT else SoundCategory.GUN)
                    .firstOrNull { it.id == id.removePrefix("local:") } ?: error("Локальный звук отсутствует")
                listOf(sounds.file(local))
            }
        }
        var temporary: File? = null
        // If prepare throws, the directory is removed here, because no Input exists yet whose
        // close could delete it.
        val generated = try {
            if (category in CustomCatalogRepository.editors && command.optString("action") != "stock") {
                temporary = File(context.cacheDir, "custom-editor-${UUID.randomUUID()}").apply { check(mkdirs()) }
                CustomEditors(context).prepare(command, temporary, progress)
            } else null
        } catch (exception: Exception) {
            temporary?.deleteRecursively()
            throw exception
        }
        return Input(command, files, generated, previousState, temporary)
    }

    suspend fun install(context: Context, command: JSONObject) {
        resolve(context, command).use { prepared ->
            CustomResources.edit(context) { resources ->
                val root = requireNotNull(context.getExternalFilesDir(null)?.parentFile)
                // A mismatch aborts the install while the downloaded files stay in place, so a
                // retry resolves against the new state.
                if (CustomResourceStore(root).state().toString() != prepared.previousState) {
                    error("Сборка изменилась. Файлы скачаны; повторите применение")
                }
                CustomInstaller(context).prepare(resources, command, prepared.files, prepared.generated)
            }
        }
    }

    /**
     * Blocks the calling thread until the install finishes on the IO dispatcher, always with
     * action apply and an empty target by default.
     */
    fun installBlocking(context: Context, category: String, id: String, target: String = "") = runBlocking(Dispatchers.IO) {
        install(context, JSONObject().put("category", category).put("id", id).put("action", "apply").put("target", target))
    }
}
