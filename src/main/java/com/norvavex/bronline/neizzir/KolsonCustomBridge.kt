/*
 * Bridges native game code and the Kotlin side of the Custom resource screens. Native calls enter
 * through the @JvmStatic methods: `refresh` loads catalogs, editors, targets and local sounds into
 * the shared maps; `media` previews an item; `execute` and `install` apply a change. Each category
 * remembers its latest request id in `requests`, and `publishSnapshot` only sends JSON state back
 * through `nativeSnapshot` when the request still matches. `initialize` must run first, because
 * `root`, `repository` and the background jobs all need the stored context.
 */
package com.norvavex.bronline.neizzir

import android.app.Activity
import android.content.Context
import android.util.Log

import com.norvavex.bronline.neizzir.activities.main.util.CustomLayers
import com.norvavex.bronline.neizzir.activities.main.util.CustomOperations
import com.norvavex.bronline.neizzir.activities.main.util.CustomResourceStore
import com.norvavex.bronline.neizzir.activities.main.util.CustomResources
import com.norvavex.bronline.neizzir.fragments.custom.sounds.LocalSound
import com.norvavex.bronline.neizzir.fragments.custom.sounds.LocalSoundRepository
import com.norvavex.bronline.neizzir.fragments.custom.sounds.SoundCategory
import com.norvavex.bronline.neizzir.fragments.custom.util.CustomAccess
import com.norvavex.bronline.neizzir.fragments.custom.util.CustomCatalogRepository
import com.norvavex.bronline.neizzir.fragments.custom.util.CustomEditors
import com.norvavex.bronline.neizzir.network.NetworkRuntime

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.lingala.zip4j.ZipFile

import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton: every field is shared between native callers and coroutines on
 * `NetworkRuntime.applicationScope`, hence the volatile and concurrent fields.
 */
object KolsonCustomBridge {
    /**
     * Becomes true once `bindNative` is called; while false, text and snapshot callbacks to native
     * are skipped.
     */
    @Volatile
    private var bound = false

    /**
     * Holds the application context when one exists, otherwise the host passed to `initialize`;
     * null until `initialize` runs.
     */
    @Volatile
    private var context: Context? = null

    /**
     * Allows only one `execute` job at a time and makes `refresh` return false while one is
     * running; it is reset in `execute`'s finally block.
     */
    private val installing = AtomicBoolean(false)
    /**
     * Catalog entries per category, filled by `refresh` and `execute` and read by
     * `publishSnapshot` and `media`.
     */
    internal val catalogs = ConcurrentHashMap<String, List<CustomCatalogRepository.Entry>>()
    private val editors = ConcurrentHashMap<String, JSONObject>()
    private val targets = ConcurrentHashMap<String, JSONArray>()
    private val localSounds = ConcurrentHashMap<String, List<LocalSound>>()
    /**
     * Latest request id per category; a snapshot for any other id is dropped, so stale jobs cannot
     * overwrite newer UI state.
     */
    internal val requests = ConcurrentHashMap<String, Long>()

    @JvmStatic
    fun initialize(host: Context) {
        // The runtime is marked started only when the host is an activity whose class name ends
        // with the JNI activity suffix, not for launcher screens.
        if (host is Activity && host.javaClass.name.endsWith(".game.core.JNIActivity")) {
            CustomResources.markRuntimeStarted()
        }
        val runtime = host.applicationContext ?: host
        context = runtime
        KolsonCustomMedia.initialize(host)
        KolsonCustomTextInput.initialize(host)
        NetworkRuntime.initialize(runtime)
        Log.i("KOLSON_CUSTOM", "Context ready: ${runtime.packageName}")
    }

    /**
     * Lets the text and snapshot callbacks reach native code; `validatePayload` checks this flag
     * after loading the library.
     */
    @JvmStatic
    fun bindNative() {
        bound = true
    }

    @JvmStatic
    fun tryBeginResources(): Long = CustomResources.tryBeginOperation()

    @JvmStatic
    fun endResources(token: Long) = CustomResources.endOperation(token)

    /**
     * Parent of the app-specific external files directory; throws IllegalArgumentException if
     * `initialize` has not run or external storage is unavailable.
     */
    private fun root(): File = requireNotNull(context?.getExternalFilesDir(null)?.parentFile) {
        "Запустите игру через обновлённый лаунчер"
    }

    /**
     * Builds a new store over `root()` on every call rather than caching one.
     */
    internal fun store(): CustomResourceStore = CustomResourceStore(root())

    private fun repository(): CustomCatalogRepository = CustomCatalogRepository(requireNotNull(context) {
        "Запустите игру через обновлённый лаунчер"
    })

    @JvmStatic
    fun editText(session: Long, field: String, text: ByteArray) =
        KolsonCustomTextInput.open(session, field, text.toString(Charsets.UTF_8))

    @JvmStatic
    fun closeText() = KolsonCustomTextInput.close()

    /**
     * Forwards text edits from `KolsonCustomTextInput` to native; edits are dropped while not
     * bound.
     */
    internal fun textChanged(session: Long, field: String, text: ByteArray, done: Boolean) {
        if (bound) nativeText(session, field, text, done)
    }

    /**
     * With no explicit kind, passing an output file selects kind 0 and omitting it selects kind 1;
     * an empty output path is sent when output is null.
     */
    internal fun validatePayload(host: Context, source: File, output: File? = null,
        kind: Int = if (output != null) 0 else 1) {
        // Loads the library only when still unbound; the following check fails if `bindNative` was
        // still not called.
        if (!bound) KolsonLibrary.loadKolsonLibrary(host)
        check(bound) { "Обновите библиотеку клиента для проверки Custom" }
        // Native returns an empty string on success; any other text is thrown as an
        // IllegalStateException carrying that message.
        nativeValidate(source.absolutePath, output?.absolutePath.orEmpty(), kind)
            .takeIf(String::isNotEmpty)
            ?.let { error(it) }
    }

    /**
     * Never throws: snapshot failures are only logged, so callers in catch blocks can publish
     * safely.
     */
    internal fun publish(category: String, request: Long, status: String = "", error: String = "",
        executing: Boolean = false, done: Int = 0, total: Int = 0) {
        runCatching { publishSnapshot(category, request, status, error, executing, done, total) }
            .onFailure { Log.w("KOLSON_CUSTOM", "Snapshot failed", it) }
    }

    // Sends the current state of a category to the native UI; answers to outdated requests are dropped.
    private fun publishSnapshot(category: String, request: Long, status: String, error: String, busy: Boolean,
        done: Int, total: Int) {
        // Also returns early when no request is recorded for the category, because null never
        // equals a Long.
        if (!bound || requests[category] != request) return
        // Failures reading the store fall back to empty objects so a snapshot is still sent.
        val state = runCatching { store().state() }.getOrDefault(JSONObject())
        val selection = runCatching { store().selections() }.getOrDefault(JSONObject())
        val selected = selection.optString(category)
        val warnings = JSONObject()
        // Warnings are collected for the category itself and for keys with its prefix plus
        // underscore, e.g. for "skins" both "skins" and "skins_x" but not "skinsx".
        val layers = runCatching {
            store().active()?.let { CustomLayers.read(it).getJSONObject("layers") }
        }.getOrNull()
        if (layers != null) {
            layers.keys().forEach { key ->
                if (key == category || key.startsWith(category + "_")) {
                    warnings.put(key, layers.getJSONObject(key).optJSONArray("warnings") ?: JSONArray())
                }
            }
        }
        // Button entries are only marked active when the current button format is in use.
        val currentFormat = category != "buttons" || selection.optInt("buttons_format") == 1
        // Pending needs both the launch flag and a non-empty generation.
        val pending = state.optBoolean("custom_pending_launch") &&
            state.optString("custom_generation").isNotEmpty()
        val rows = JSONArray()
        // Catalog rows are titled "#" plus the id; sounds and genrl rows always count as media,
        // other categories only when a video path exists.
        catalogs[category].orEmpty().forEach { entry ->
            rows.put(JSONObject().put("id", entry.item.id)
                .put("title", "#${entry.item.id}")
                .put("media", entry.item.videoPath != null || category in setOf("sounds", "genrl"))
                .put("downloaded", entry.downloaded)
                .put("active", currentFormat && selected == entry.item.id)
                .put("preview", entry.preview?.absolutePath.orEmpty())
                .put("previewRevision", entry.preview?.lastModified() ?: 0L))
        }
        // Local sounds get ids prefixed "local:", the form `media` recognizes; they are always
        // downloaded and playable.
        localSounds[category].orEmpty().forEach { item ->
            rows.put(JSONObject().put("id", "local:${item.id}").put("title", item.name)
                .put("downloaded", true).put("media", true)
                .put("active", selected == "local:${item.id}"))
        }
        // Only string selections are copied, so numeric entries such as buttons_format stay out of
        // the shown map.
        val shown = JSONObject()
        selection.keys().forEach { key ->
            (selection.opt(key) as? String)?.let { shown.put(key, it) }
        }
        val json = JSONObject().put("selection", shown)
            .put("editor", editors[category] ?: JSONObject())
            .put("warnings", warnings)
            .put("targets", targets[category] ?: JSONArray())
            .put("items", rows)
            .put("status", status).put("error", error).put("busy", busy)
            .put("done", done).put("total", total).put("pending", pending)
        nativeSnapshot(category, request, json.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Returns false for unknown categories or during an install; otherwise records the request and
     * loads in the background, returning true at once.
     */
    @JvmStatic
    fun refresh(category: String, request: Long): Boolean {
        if (category !in CustomCatalogRepository.allCategories || installing.get())
            return false
        requests[category] = request
        NetworkRuntime.applicationScope.launch {
            try {
                val repository = repository()
                // Target lists and local sounds are refreshed only for the categories that show
                // them; other categories keep their old map values.
                if (category == "skins" || category == "accessories")
                    targets[category] = CustomAccess.targets(requireNotNull(context), category)
                if (category == "sounds" || category == "genrl")
                    localSounds[category] = LocalSoundRepository(requireNotNull(context))
                        .list(if (category == "sounds") SoundCategory.HIT else SoundCategory.GUN)
                // Editor categories publish an editor snapshot only; catalog categories publish
                // the cached list first, then the fetched one.
                if (category in CustomCatalogRepository.editors) {
                    editors[category] = CustomEditors(requireNotNull(context)).snapshot(category)
                    publish(category, request)
                } else {
                    val cached = repository.localCatalog(category)
                    catalogs[category] = cached
                    publish(category, request, "Обновление каталога…")
                    val catalog = repository.catalog(category)
                    // A newer refresh or execute for this category replaced the request while the
                    // catalog was loading, so this job stops without touching the cache.
                    if (requests[category] != request) return@launch
                    catalogs[category] = catalog
                    publish(category, request)
                    // Preview downloads continue after the list is published, reporting through
                    // the callback with this request id.
                    repository.previews(catalog, RefreshCatalogCallback(category, request))
                }
            } catch (error: Exception) {
                // A failed fetch still leaves any cached catalog in place; the error is sent
                // alongside it.
                runCatching {
                    publish(category, request, "Доступны скачанные варианты",
                        error.message ?: "Каталог недоступен")
                }
            }
        }
        return true
    }

    @JvmStatic
    fun install(category: String, id: String, request: Long): Boolean =
        execute(JSONObject().put("category", category).put("id", id).put("action", "apply").toString()
            .toByteArray(Charsets.UTF_8), request)

    /**
     * Returns false only for unparsable JSON, a missing context or an unknown category; later
     * failures are published as errors under the latest request id.
     */
    @JvmStatic
    fun media(bytes: ByteArray): Boolean {
        val request = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()
            ?: return false
        val app = context ?: return false
        val category = request.optString("category")
        if (category !in CustomCatalogRepository.allCategories) return false
        NetworkRuntime.applicationScope.launch {
            runCatching {
                val action = request.optString("action")
                if (action == "import") {
                    KolsonCustomMedia.importSound(category, CategoryRefresher(category))
                    return@launch
                }
                if (action == "deletePreset") {
                    CustomEditors(app).deletePreset(request.getInt("preset"))
                    // Reruns refresh with the latest request id, or 0 when none was recorded.
                    refresh(category, requests[category] ?: 0L)
                    return@launch
                }
                val id = request.getString("id")
                val soundCategory = if (category == "sounds") SoundCategory.HIT else SoundCategory.GUN
                // Local sounds are looked up in the sounds or genrl list; `first` throws if the id
                // is gone, and the error is published.
                if (id.startsWith("local:")) {
                    val local = LocalSoundRepository(app)
                    KolsonCustomMedia.preview(local.file(local.list(soundCategory)
                        .first { it.id == id.removePrefix("local:") }), false)
                    return@launch
                }
                val item = (catalogs[category] ?: emptyList()).first { it.item.id == id }.item
                // Access is checked before anything is downloaded.
                CustomAccess.check(app, repository(), item)
                // Preview source order: video path, then the first install path ending in .mp3 or
                // .wav, then a GENERIC.bpc path matched case-insensitively, else an error.
                var path = item.videoPath
                    ?: item.installPaths.firstNotNullOfOrNull { it.path.takeIf { path -> path.endsWith(".mp3") || path.endsWith(".wav") } }
                    ?: item.installPaths.firstOrNull { it.path.endsWith("GENERIC.bpc", true) }?.path
                    ?: error("Нет файла просмотра")
                var downloaded = repository().media(item, path)
                // Sound banks are previewed through a single sound extracted into the cache.
                if (path.endsWith("GENERIC.bpc", true)) {
                    ZipFile(downloaded).use { zip ->
                        val entry = zip.fileHeaders.firstOrNull { !it.isDirectory &&
                            it.fileName.contains("Bank_006/", true) &&
                            it.fileName.substringAfterLast('/')
                                .startsWith("sound_021.", true) }
                            ?: error("Нет звука в банке")
                        // Accepts only sizes from 1 byte up to 8 MiB (8 × 1024 × 1024) before
                        // extracting into the cache.
                        require(entry.uncompressedSize in 1..8_388_608L)
                        // The cache file is named after the entry, so a later preview of the same
                        // sound overwrites it.
                        downloaded = File(app.cacheDir, "custom-preview-${entry.fileName.substringAfterLast('/')}")
                        zip.getInputStream(entry).use { input -> downloaded.outputStream().use { input.copyTo(it) } }
                    }
                }
                KolsonCustomMedia.preview(downloaded, item.videoPath != null)
            }.onFailure { publish(category, requests[category] ?: 0L,
                error = it.message ?: "Ошибка просмотра") }
        }
        return true
    }

    /**
     * Returns false for input over 2,097,152 bytes, bad JSON, unknown categories or while another
     * execute runs; otherwise it claims `installing` and works in the background.
     */
    @JvmStatic
    fun execute(bytes: ByteArray, request: Long): Boolean {
        val change = runCatching {
            require(bytes.size <= 2 * 1024 * 1024)
            JSONObject(bytes.toString(Charsets.UTF_8))
        }.getOrNull() ?: return false
        val category = change.optString("category")
        change.optString("id")
        if (category !in CustomCatalogRepository.allCategories || !installing.compareAndSet(false, true))
            return false
        requests[category] = request
        NetworkRuntime.applicationScope.launch {
            // Ref holders let `applyResources` and `rollbackResources` set flags that the finally
            // block reads; only the discard flag starts true.
            val token = Ref.LongRef()
            val candidate = Ref.ObjectRef<CustomResourceStore.Prepared?>()
            val committed = Ref.BooleanRef()
            val mayDiscard = Ref.BooleanRef().apply { element = true }
            val reserved = Ref.BooleanRef()
            val acknowledged = Ref.BooleanRef()
            var input: CustomOperations.Input? = null
            try {
                val repository = repository()
                val store = store()
                val app = requireNotNull(context)
                val download = CustomOperations.resolve(app, change, ExecuteProgressReporter(category, request))
                input = download
                val before = download.previousState
                val files = download.files
                val generation = download.generated
                // Once resolve has finished, the cache for catalog categories is replaced by the
                // local catalog, so later snapshots take their downloaded flags from it.
                if (category in CustomCatalogRepository.categories)
                    catalogs[category] = repository.localCatalog(category)

                // A zero token means another resource operation holds the lock.
                token.element = CustomResources.tryBeginOperation()
                check(token.element != 0L) { "Дождитесь завершения другой установки" }
                // The state captured before downloading must still match; otherwise the files stay
                // downloaded and the user must apply again.
                check(store.state().toString() == before) { "Сборка изменилась. Файлы скачаны; нажмите «Применить» повторно" }
                val revision = nativeReserve(token.element)
                // A positive revision proceeds; zero means another operation is busy; a negative
                // value takes its message from the native status JSON.
                if (revision <= 0) error((if (revision < 0)
                    JSONObject(nativeStatus(token.element)).optString("error", "Восстановите сохранённые ресурсы")
                else "Дождитесь завершения операции со сборкой").toString())
                // From here the reservation must be answered natively before the token may be
                // released.
                reserved.element = true
                // Prepare, native prepare, publication and the decision run without cancellation,
                // so the native side always receives a decision for a prepared generation.
                withContext(NonCancellable) {
                    applyResources(category, request, candidate, store, token, change, committed,
                        acknowledged, mayDiscard, app, files, generation)
                }
                if (category in CustomCatalogRepository.editors)
                    editors[category] = CustomEditors(app).snapshot(category)
                val pending = store.state().optBoolean("custom_pending_launch")
                // Warning count comes from the layer for this category and the change's target; 0
                // when there is no active build or layer.
                val warnings = store.active()?.let { CustomLayers.read(it)
                    .getJSONObject("layers").optJSONObject(CustomLayers.key(category, change.optString("target")))
                    ?.optJSONArray("warnings")?.length() } ?: 0
                publish(category, request,
                    if (pending) "Применится после перезапуска"
                    else if (warnings > 0) "Применено с предупреждением"
                    else "Применено")
            } catch (error: Exception) {
                // The native side has to learn about the failure before the reservation is released.
                withContext(NonCancellable) {
                    rollbackResources(reserved, acknowledged, committed, token, error, mayDiscard,
                        category, request, candidate)
                }
                runCatching {
                    publish(category, request, error = error.message ?: "Не удалось применить ресурс")
                }
            } finally {
                // A reserved operation is only released once the native side has acknowledged it.
                if (!committed.element && mayDiscard.element && (!reserved.element || acknowledged.element))
                    candidate.element?.let { runCatching { store().discard(it) } }
                // The token is still 0 when the failure came before `tryBeginOperation`.
                if (!reserved.element || acknowledged.element) CustomResources.endOperation(token.element)
                input?.close()
                // Cleared last so no new execute starts before input cleanup has run.
                installing.set(false)
            }
        }
        return true
    }

    /**
     * These three natives are not private, unlike the four below.
     */
    @JvmStatic external fun nativeDecide(token: Long, commit: Boolean, error: ByteArray)
    @JvmStatic external fun nativePrepare(token: Long, generation: String, change: ByteArray): Boolean
    @JvmStatic external fun nativeStatus(token: Long): String
    @JvmStatic private external fun nativeSnapshot(category: String, request: Long, json: ByteArray)
    @JvmStatic private external fun nativeReserve(token: Long): Int
    @JvmStatic private external fun nativeValidate(path: String, output: String, kind: Int): String
    @JvmStatic private external fun nativeText(session: Long, field: String, text: ByteArray, done: Boolean)
}
