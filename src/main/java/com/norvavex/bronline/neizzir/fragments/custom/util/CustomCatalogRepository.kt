/*
 * Keeps a local mirror of downloadable custom resources, one folder per item under a root
 * directory. It fetches each category's file index, caches it as JSON, and merges it with item
 * folders already completed on disk. Every file is checked by valid() against its expected size
 * and SHA-1 before it is reused or counted, so files already present are not downloaded again.
 * Once all of an item's install files are in place, its folder gets a completion marker, which
 * lets localCatalog recover that item even when the cached index no longer lists it.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import android.content.Context
import com.norvavex.bronline.neizzir.activities.main.util.CustomResourceStore
import com.norvavex.bronline.neizzir.network.CachePolicy
import com.norvavex.bronline.neizzir.network.DownloadSpec
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.EndpointRouter
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Every path is resolved under root through CustomResourceStore.child, and source supplies both
 * the indexes and the file bytes.
 */
class CustomCatalogRepository(
    private val root: File,
    private val source: Source
) {

    /**
     * Uses a "Custom" directory next to the app's external files directory, and downloads through
     * HttpSource over the given router.
     */
    constructor(
        context: Context,
        router: EndpointRouter = NetworkRuntime.router
    ) : this(customRoot(context), HttpSource(router))

    private fun child(directory: File, path: String): File = CustomResourceStore.child(directory, path)

    /**
     * Both parts must pass safeComponent, so neither can contain a slash; for example, remotePath
     * "skins" and id "red" give root/skins/red, and anything else throws IllegalArgumentException.
     */
    fun folder(item: RemoteCustomItem): File {
        require(safeComponent(item.remotePath) && safeComponent(item.id)) { "Неверный адрес ресурса" }
        return child(root, "${item.remotePath}/${item.id}")
    }

    /**
     * If source.index throws, nothing is written, so the previously cached index stays in place.
     */
    suspend fun fetchIndex(category: String): List<RemoteCustomFile> = withContext(Dispatchers.IO) {
        val files = source.index(category)
        // Cached copy is what localCatalog reads when offline
        CustomResourceStore.write(indexFile(category), encode(files))
        files
    }

    /**
     * localCatalog runs before fetchIndex overwrites the cache, so recovered reflects the old
     * index plus the completion markers. Remote items win on id clashes. If the fetch fails, the
     * whole call throws.
     */
    suspend fun catalog(category: String): List<Entry> = withContext(Dispatchers.IO) {
        val recovered = localCatalog(category)
        val remote = RemoteCustomIndex.buildItems(category, fetchIndex(category))
        val remoteIds = remote.mapTo(mutableSetOf()) { it.id }
        // Completed local items that are no longer listed remotely stay visible
        entries(remote + recovered.map { it.item }.filterNot { it.id in remoteIds })
    }

    /**
     * Only the categories set is accepted, so editor categories throw here. Items from the cached
     * index are added first, and marker folders only add ids not already seen.
     */
    fun localCatalog(category: String): List<Entry> {
        require(category in categories)
        val items = linkedMapOf<String, RemoteCustomItem>()
        RemoteCustomIndex.buildItems(category, readIndex(indexFile(category))).forEach { item ->
            items[item.id] = item
        }
        // Skips entries whose canonical path differs from their absolute path, such as symbolic
        // links, as well as names that fail safeComponent.
        child(root, category).listFiles()
            .orEmpty()
            .filter { it.isDirectory && it.canonicalFile == it.absoluteFile && safeComponent(it.name) }
            .forEach { folder ->
                val item = RemoteCustomIndex.buildItems(category, readIndex(folder.resolve(COMPLETE_FILE))).firstOrNull { it.id == folder.name }
                if (item != null) items.putIfAbsent(item.id, item)
            }
        return entries(items.values.toList())
    }

    /**
     * The first pass reports previews already on disk for downloaded entries without any network
     * use. The second pass fetches previews for the remaining entries, skipping any entry whose
     * fetch fails.
     */
    suspend fun previews(entries: List<Entry>, onPreview: (String, File) -> Unit) = withContext(Dispatchers.IO) {
        entries.filter { it.downloaded }.forEach { entry ->
            val preview = entry.preview ?: return@forEach
            onPreview(entry.item.id, preview)
        }
        entries.filter { !it.downloaded && !it.item.previewPath.isNullOrBlank() }.forEach { entry ->
            val media = runCatching { media(entry.item, entry.item.previewPath!!) }
                .onFailure { if (it is CancellationException) throw it }
            val info = media.getOrNull() ?: return@forEach
            onPreview(entry.item.id, info)
        }
    }

    /**
     * Checks run on lowercased file names. Because names must be distinct and match a fixed set,
     * "blood" needs exactly bloodsplat2.btx and particle.cfg, and "fonts" exactly one arial.ttf.
     * The 512 limit applies only to categories, and categories not in the when get only the count
     * and duplicate checks.
     */
    fun installFiles(item: RemoteCustomItem): List<RemoteCustomFile> {
        val files = item.installPaths
        require(files.isNotEmpty()) { "Нет файлов для установки" }
        if (item.remotePath in categories) require(files.size <= 512) { "Слишком много файлов" }
        val names = files.map { it.path.substringAfterLast('/').lowercase(Locale.ROOT) }
        require(names.distinct().size == names.size) { "Повторяющиеся имена ресурсов" }
        when (item.remotePath) {
            "scopes" -> require(names.toSet() == setOf("sitem16.btx")) { "Неполный прицел" }
            "blood" -> require(names.toSet() == setOf("bloodsplat2.btx", "particle.cfg")) { "Неполный комплект крови" }
            "fonts" -> require(names == listOf("arial.ttf")) { "Неполный шрифт" }
            "anim" -> require(names == listOf("ped.ani")) { "Неполные анимации" }
            "skins", "accessories" -> require(names.any { it.endsWith(".mod") }) { "Не найдена модель" }
            "buttons" -> require(names.all { it.endsWith(".btx") }) { "Неверный комплект кнопок" }
        }
        return files
    }

    /**
     * For example, "skins/red/tex/a.btx" with item skins/red resolves to root/skins/red/tex/a.btx;
     * a path outside the item's prefix throws.
     */
    fun destination(item: RemoteCustomItem, file: RemoteCustomFile): File {
        val prefix = "${item.remotePath}/${item.id}/"
        require(file.path.startsWith(prefix)) { "Файл не принадлежит выбранному варианту" }
        val base = folder(item)
        return child(base, file.path.removePrefix(prefix))
    }

    /**
     * Throws when path is not among item.files. Downloads only when the local copy fails valid, so
     * repeat calls reuse the file.
     */
    suspend fun media(item: RemoteCustomItem, path: String): File = withContext(Dispatchers.IO) {
        val file = item.files.firstOrNull { it.path == path } ?: error("Файл не найден")
        val out = destination(item, file)
        if (!valid(out, file)) source.download(file, out) { _, _ -> }
        out
    }

    /**
     * Progress is scaled to files.size * 100. With 3 files and the second half done, it reports
     * 150 of 300, then 200 of 300 when that file finishes. Files that are already valid only get
     * the completion tick.
     */
    suspend fun downloadFiles(
        prefix: String,
        files: List<RemoteCustomFile>,
        directory: File,
        progress: (Int, Int) -> Unit = { _, _ -> }
    ) = withContext(Dispatchers.IO) {
        files.forEachIndexed { index, file ->
            require(file.path.startsWith("$prefix/")) { "Файл не относится к категории" }
            val out = child(directory, file.path.removePrefix("$prefix/"))
            if (!valid(out, file)) {
                // Progress is reported in hundredths of a file
                source.download(file, out) { done, total ->
                    val value = if (total <= 0) 0 else index * 100 + (done * 100 / total).toInt()
                    progress(value, files.size * 100)
                }
            }
            progress((index + 1) * 100, files.size * 100)
        }
    }

    /**
     * Install files are checked and downloaded first, and any failure throws before the marker is
     * written, so a marker means every install file was fetched. The preview comes next and may
     * fail silently. The call returns the install files' destinations.
     */
    suspend fun downloadItem(
        item: RemoteCustomItem,
        progress: (Int, Int) -> Unit = { _, _ -> }
    ): List<File> = withContext(Dispatchers.IO) {
        val files = installFiles(item)
        downloadFiles("${item.remotePath}/${item.id}", files, folder(item), progress)
        item.previewPath?.let { path ->
            val preview = item.files.firstOrNull { it.path == path }
            if (preview != null) {
                try {
                    if (!valid(destination(item, preview), preview)) {
                        source.download(preview, destination(item, preview)) { _, _ -> }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (ignored: Exception) {
                    // The preview is optional; a failed download does not fail the item
                }
            }
        }
        // The marker records all of item.files, preview included, in the same shape as the cached
        // index.
        CustomResourceStore.write(File(folder(item), COMPLETE_FILE), encode(item.files))
        files.map { destination(item, it) }
    }

    /**
     * Items with unsafe ids are dropped. An entry counts as downloaded only if installFiles passes
     * and every install file validates, which hashes each file. The result lists downloaded
     * entries first, then sorts by id.
     */
    private fun entries(items: List<RemoteCustomItem>): List<Entry> = items
        .filter { safeComponent(it.id) }
        .map { item ->
            val directory = folder(item)
            // runCatching turns installFiles rule failures into false.
            val complete = runCatching { installFiles(item).all { valid(destination(item, it), it) } }.getOrDefault(false)
            // Writes a missing marker for files that are complete on disk, so localCatalog can
            // recover the item later.
            if (complete && !directory.resolve(COMPLETE_FILE).isFile) {
                CustomResourceStore.write(directory.resolve(COMPLETE_FILE), encode(item.files))
            }
            Entry(item, complete, item.previewPath?.let { path -> item.files.firstOrNull { it.path == path }?.let { destination(item, it) }?.takeIf(File::isFile) })
        }
        .sortedWith(compareByDescending<Entry> { it.downloaded }.thenBy { it.item.id })

    /**
     * Only safeComponent is checked here, so editor categories get a cache file too.
     */
    private fun indexFile(category: String): File {
        require(safeComponent(category))
        return child(root, ".catalog/$category.json")
    }

    /**
     * A missing, empty, over-8 MiB or unparsable file all read as an empty list, so a damaged
     * cache never throws.
     */
    private fun readIndex(file: File): List<RemoteCustomFile> {
        if (!file.isFile) return emptyList()
        val length = file.length()
        if (length !in 1..MAX_INDEX_BYTES) return emptyList()
        return runCatching { RemoteCustomIndex.parseFiles(file.readText()) }.getOrDefault(emptyList())
    }

    /**
     * preview is set only when the preview file exists locally.
     */
    data class Entry(val item: RemoteCustomItem, val downloaded: Boolean, val preview: File?)

    interface Source {
        suspend fun index(category: String): List<RemoteCustomFile>
        /**
         * progress receives bytes done and total bytes.
         */
        suspend fun download(file: RemoteCustomFile, destination: File, progress: (Long, Long) -> Unit)
    }

    private class HttpSource(private val router: EndpointRouter) : Source {
        override suspend fun index(category: String): List<RemoteCustomFile> {
            // The validator accepts a body only if it parses as an index. Any non-Success result
            // throws with a message telling the user that downloaded files remain available.
            val bytes = router.getBytes(EndpointGroup.KOLSON, "/api/$category", CachePolicy.LastKnownGood("custom-index:$category"), validator = { raw -> runCatching { RemoteCustomIndex.parseFiles(String(raw, Charsets.UTF_8)) }.isSuccess })
            val result = bytes as? NetworkResult.Success ?: error("Не удалось загрузить каталог. Доступны скачанные файлы")
            return RemoteCustomIndex.parseFiles(String(result.value, Charsets.UTF_8))
        }

        override suspend fun download(file: RemoteCustomFile, destination: File, progress: (Long, Long) -> Unit) {
            val result = router.download(
                EndpointGroup.KOLSON,
                "/api/fetch_file/${file.path}",
                DownloadSpec(destination, file.size.takeIf { it >= 0 }, file.sha1.ifEmpty { null })
            ) { progress(it.downloadedBytes, it.totalBytes) }
            if (result !is NetworkResult.Success) error("Не удалось скачать ${destination.name}")
        }
    }

    companion object {
        /**
         * The install rules, the 512-file limit and the 128 MiB file cap apply only to categories;
         * editors are allowed only in the cached index paths.
         */
        val categories = setOf("scopes", "blood", "buttons", "gunpuck", "sounds", "genrl", "fonts", "models", "skins", "accessories", "anim")
        val editors = setOf("sky", "foliage", "map", "tcp")
        val allCategories = categories + editors
        private const val COMPLETE_FILE = ".complete.json"
        private const val MAX_INDEX_BYTES = 8L * 1024L * 1024L
        /**
         * Letters, digits, underscore, parentheses, space, dot and hyphen, 1 to 160 characters;
         * there is no slash, so a component cannot span directories.
         */
        private val component = Regex("[A-Za-z0-9_() .-]{1,160}")

        private fun customRoot(context: Context): File {
            val base = requireNotNull(context.getExternalFilesDir(null)?.parentFile)
            return File(base, "Custom")
        }

        /**
         * "." and ".." match the regex, so they are rejected separately.
         */
        fun safeComponent(value: String): Boolean = component.matches(value) && value != "." && value != ".."

        /**
         * Cheap checks run before hashing: the file must exist and be non-empty, category files
         * must be at most 128 MiB, and the size must match exactly. For example, an expected size
         * of 1000 against a 999-byte file returns false without reading it.
         */
        fun valid(file: File, remote: RemoteCustomFile): Boolean {
            if (!file.isFile || file.length() <= 0) return false
            val category = remote.path.substringBefore('/')
            if (category in categories && file.length() > 128L * 1024L * 1024L) return false
            if (remote.size >= 0 && file.length() != remote.size) return false
            if (remote.sha1.isNotEmpty()) {
                val digest = MessageDigest.getInstance("SHA-1")
                file.inputStream().use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // The lowercase hex digest is compared without regard to case.
                val actual = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
                if (!actual.equals(remote.sha1, ignoreCase = true)) return false
            }
            return true
        }

        /**
         * Writes path, size and sha1 under "files"; both the cached index and the completion
         * markers use this shape and are read back through readIndex.
         */
        private fun encode(files: List<RemoteCustomFile>): JSONObject =
            JSONObject().put("files", JSONArray().apply {
                files.forEach { put(JSONObject().put("path", it.path).put("size", it.size).put("sha1", it.sha1)) }
            })
    }
}
