/*
 * Installs a local game-resource pack into the app's external package directory. The pack can come
 * from a folder, from a ZIP opened through a content Uri, or from a folder already in the "sborks"
 * catalog. Each public entry point holds this object's monitor and CustomResources.exclusive, and
 * first rolls back any interrupted earlier install. It then stages files into a workspace "pack"
 * directory and calls installPrepared. installPrepared saves the pack into the catalog, builds an
 * overlay, and writes a journal of every path it will replace. It then moves old files into
 * backups, moves new ones into place, and marks the journal committed. recover reads that journal
 * and, unless it is committed, undoes the moves in reverse order before deleting the workspace.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.status.CurrentAssemblyInfo
import com.norvavex.bronline.neizzir.fragments.sborks.util.FileUtils
import net.lingala.zip4j.ZipFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.CRC32

/**
 * Holds only immutable lists, so all coordination between calls and across restarts goes through
 * the workspace directory and its journal file.
 */
object LocalAssemblyInstaller {
    /**
     * skippedEmpty counts zero-length files that were recognised but not copied. sourceRemaining
     * is set only by installFolder, when at least one source file could not be deleted afterwards.
     */
    data class Result(
        val title: String,
        val id: String,
        val skippedEmpty: Int,
        val sourceRemaining: Boolean = false
    )

    /**
     * Maps each lower-cased resource folder name to its stored spelling. relative() uses it to
     * rewrite the first path segment, so "Textures/a.png" becomes "textures/a.png". Membership in
     * the map marks a segment as a resource root.
     */
    private val folders = listOf(
        "NEIZZIR",
        "anim",
        "data",
        "fonts",
        "mesh",
        "audio",
        "",
        "",
        "textures",
        "models"
    ).associateBy { it.lowercase(Locale.ROOT) }

    /**
     * Top-level folders under files/ that are always journaled as single entries. The whole
     * existing folder is moved to a backup and replaced by the overlay's folder of the same name,
     * if there is one.
     */
    private val cleared = listOf("anim", "data", "fonts", "rml", "NEIZZIR")
    /**
     * Always journaled. If the overlay has no file at one of these paths, the existing file is
     * still moved to a backup, so after install the path is absent.
     */
    private val seeded = listOf(
        "common.bpc",
        "audio/GENERIC.bpcmeta",
        "audio/samples/GENERIC.bpc"
    )
    /**
     * Journaled paths outside files/. installPrepared only moves them aside and never fills them
     * from the overlay. These are also the only paths outside files/ that recover accepts.
     */
    private val metadata = listOf(
        "config/sborks.json",
        "config/sborks-resources/state.json",
        "config/sborks-resources/restore-stock.request"
    )

    /**
     * Returns null when source does not exist or contains no recognisable resource file. Otherwise
     * it installs source exactly as installFolder would.
     */
    @Synchronized
    fun installAssemblyIfPresent(context: Context, source: File): Result? =
        CustomResources.exclusive {
            installAssemblyIfPresentLocked(context, source)
        }

    private fun installAssemblyIfPresentLocked(context: Context, source: File): Result? {
        // Recovery runs before the existence check, so a journal left by a crash is rolled back
        // even when there is nothing new to install.
        recover(context)
        CustomResources.recover(context)
        if (!source.exists()) return null
        val root = source.canonicalFile
        // This scan throws on symbolic links or unreadable directories, rather than returning
        // false.
        if (!hasResources(root, root)) return null
        return installFolderLocked(context, source)
    }

    private fun hasResources(root: File, file: File): Boolean {
        // A file whose canonical path differs from its absolute path, such as a symbolic link,
        // aborts the scan so it cannot reach outside the tree.
        if (file.canonicalFile != file.absoluteFile) {
            throw IOException("Недопустимая ссылка: ${file.name}")
        }
        if (file.isDirectory) return (file.listFiles() ?: throw IOException("Нет доступа к ${file.path}"))
            .any { hasResources(root, it) }

        // For example, root/x/Data/a.dat gives "x/Data/a.dat". Any segment matching a resource
        // folder case-insensitively, or named common.bpc, qualifies.
        val path = normalized(file.relativeTo(root).invariantSeparatorsPath)
        if (ignored(path)) return false
        return path.split('/').any {
            it.lowercase(Locale.ROOT) in folders || it.equals("common.bpc", ignoreCase = true)
        }
    }

    @Synchronized
    fun installZip(context: Context, uri: Uri): Result = CustomResources.exclusive {
        installZipLocked(context, uri)
    }

    /**
     * The ZIP is first copied to disk, then extracted entry by entry into work/pack with size and
     * CRC checks, before the shared installPrepared step.
     */
    private fun installZipLocked(context: Context, uri: Uri): Result {
        recover(context)
        CustomResources.recover(context)
        val root = packageRoot(context)
        val work = workspace(root)
        mkdirChecked(work)
        val pack = File(work, "pack").also(::mkdirChecked)
        try {
            val zipFile = File(work, "input.zip")
            // The Uri content is copied to input.zip and fsynced. A null stream from the resolver
            // becomes an IOException.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(zipFile).use {
                    input.copyTo(it)
                    it.fd.sync()
                }
            } ?: throw IOException("Не удалось открыть ZIP")

            var skippedEmpty = 0
            val paths = mutableSetOf<String>()
            ZipFile(zipFile).use { archive ->
                if (!archive.isValidZipFile || archive.isEncrypted) {
                    throw IOException("Нужен исправный ZIP без пароля")
                }
                // Directory entries are dropped, and each name passes normalized(), which throws
                // on absolute paths, "..", ":" or NUL. macOS metadata entries are then removed.
                val entries = archive.fileHeaders
                    .filterNot { it.isDirectory }
                    .map { it to normalized(it.fileName) }
                    .filterNot { (_, name) -> ignored(name) }
                if (entries.size > 100_000) throw IOException("Слишком много файлов в ZIP")
                // The prefix is computed over all names. Entries that do not start with it are
                // skipped, because relative() returns null for them.
                val prefix = resourcePrefix(entries.map { it.second })
                entries.forEach { (header, name) ->
                    val relative = relative(name, prefix) ?: return@forEach
                    // Duplicates are detected after relative() has folded case, so "Data/x" and
                    // "data/x" collide. Zero-size duplicates also throw, because this check comes
                    // first.
                    if (!paths.add(relative)) throw IOException("Повторяющийся файл в ZIP: $relative")
                    // Empty entries are counted and not extracted. installPrepared later requires
                    // at least one non-empty resource file.
                    if (header.uncompressedSize == 0L) {
                        skippedEmpty++
                        return@forEach
                    }
                    if (header.uncompressedSize < 0) throw IOException("Неверный размер: $relative")
                    val output = child(pack, relative)
                    mkdirChecked(output.parentFile)
                    val crc = CRC32()
                    var written = 0L
                    archive.getInputStream(header).use { input ->
                        FileOutputStream(output).use { file ->
                            val buffer = ByteArray(64 * 1024)
                            // Reads in 64 KiB chunks and stops as soon as the running total
                            // exceeds the declared size. A header declaring 10 bytes therefore
                            // aborts after the first chunk that passes 10.
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                written += read
                                if (written > header.uncompressedSize) {
                                    throw IOException("Неверный размер: $relative")
                                }
                                crc.update(buffer, 0, read)
                                file.write(buffer, 0, read)
                            }
                        }
                    }
                    // Catches both short data and CRC mismatches against the central-directory
                    // values.
                    if (written != header.uncompressedSize || crc.value != header.crc) {
                        throw IOException("ZIP повреждён: $relative")
                    }
                }
            }
            // Takes the provider's display name with its extension removed, so "My Pack.zip"
            // becomes "My Pack". A failed query or a blank result gives the default title. This is
            // only the fallback passed to CurrentAssemblyInfo.title.
            val name = runCatching {
                context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull()?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
                ?: "Локальная сборка"
            // finally still runs after this return. It keeps the workspace only when a journal
            // survives.
            return installPrepared(context, root, work, pack, name, skippedEmpty)
        } finally {
            // A remaining journal means an interrupted install that recover() must roll back.
            if (!File(work, "journal.json").exists()) work.deleteRecursively()
        }
    }

    @Synchronized
    fun installFolder(context: Context, source: File): Result = CustomResources.exclusive {
        installFolderLocked(context, source)
    }

    /**
     * Snapshots every source file with its size and modification time, copies the files under the
     * detected prefix into work/pack, installs them, then deletes the originals that have not
     * changed since the snapshot.
     */
    private fun installFolderLocked(context: Context, source: File): Result {
        recover(context)
        CustomResources.recover(context)
        val root = packageRoot(context)
        val work = workspace(root)
        mkdirChecked(work)
        val pack = File(work, "pack").also(::mkdirChecked)
        try {
        val installed = mutableListOf<Source>()
        val folders = mutableListOf<File>()
        val origin = source.canonicalFile
        // visit records directories in pre-order, which lets the later reversed walk delete
        // children before their parents.
        visit(folders, origin, installed, origin)
        val prefix = resourcePrefix(installed.map { it.path })

        val result = installed.mapNotNull { entry ->
            val relative = relative(entry.path, prefix) ?: return@mapNotNull null
            entry to relative
        }
        val used = HashSet<String>()
        var skippedEmpty = 0
        result.forEach { (entry, relative) ->
            if (!used.add(relative)) {
                throw IOException("Повторяющийся файл: $relative")
            }
            // Uses the size recorded during visit, not the current length.
            if (entry.size == 0L) {
                skippedEmpty++
                return@forEach
            }
            val output = child(pack, relative)
            mkdirChecked(output.parentFile)
            FileUtils.copyPack(entry.file, output)
            // Compares the post-copy size and modification time with the snapshot. Any difference
            // means the file changed while it was being copied, and the install aborts before
            // installPrepared.
            if (entry.size != entry.file.length() || entry.modified != entry.file.lastModified()) {
                throw IOException("Файл ещё копируется: ${entry.file.name}")
            }
        }

        // For example, prefix "Download/MyPack/files/" splits into Download, MyPack and files. The
        // trailing "files" is dropped, leaving "MyPack" as the fallback title. An empty prefix
        // yields a blank fallback.
        val fallback = prefix.trimEnd('/')
            .split('/')
            .filter { it.isNotBlank() }
            .let {
                if (it.lastOrNull().equals("files", ignoreCase = true)) it.dropLast(1) else it
            }.lastOrNull().orEmpty().ifBlank { "" }
        val installedResult = installPrepared(
            context,
            root,
            work,
            pack,
            fallback,
            skippedEmpty
        )
        // Runs only after a successful install. A file is deleted only if it is still no link and
        // still matches its snapshot. Files outside the prefix are never touched and do not set
        // the flag.
        var sourceLeft = false
        result.forEach { (entry, _) ->
            val removed = runCatching {
                entry.file.canonicalFile == entry.file.absoluteFile &&
                    entry.file.length() == entry.size &&
                    entry.file.lastModified() == entry.modified &&
                    entry.file.delete()
            }.getOrDefault(false)
            if (!removed) sourceLeft = true
        }
        // Deepest folders go first. File.delete fails on non-empty directories, so folders that
        // still hold files stay, and origin itself is always kept.
        folders.asReversed().forEach { folder ->
            runCatching {
                if (folder != origin && folder.canonicalFile == folder.absoluteFile) folder.delete()
            }
        }
            return installedResult.copy(sourceRemaining = sourceLeft)
        } finally {
            if (!File(work, "journal.json").exists()) work.deleteRecursively()
        }
    }

    /**
     * Walks the tree depth-first. It throws on links, unreadable directories or entries that are
     * neither files nor directories, and collects non-ignored files with their root-relative
     * normalized paths.
     */
    private fun visit(
        folders: MutableList<File>,
        root: File,
        files: MutableList<Source>,
        item: File
    ) {
        if (item.absoluteFile != item.canonicalFile) {
            throw IOException("Недопустимая ссылка: ${item.name}")
        }
        if (item.isDirectory) {
            folders += item
            (item.listFiles() ?: throw IOException("Нет доступа к ${item.path}"))
                .forEach { visit(folders, root, files, it) }
            return
        }
        if (!item.isFile) throw IOException("Не удалось прочитать ${item.path}")
        val path = normalized(item.relativeTo(root).invariantSeparatorsPath)
        if (!ignored(path)) files += Source(item, path, item.length(), item.lastModified())
        // Checked after each addition, so the walk stops once the limit is crossed.
        if (files.size > 100_000) throw IOException("Слишком много файлов в сборке")
    }

    @Synchronized
    fun installCatalog(context: Context, source: File): Result = CustomResources.exclusive {
        installCatalogLocked(context, source)
    }

    /**
     * Reinstalls a pack already in the catalog. The folder name is passed as existingId, so no new
     * catalog entry or rename is made.
     */
    private fun installCatalogLocked(context: Context, source: File): Result {
        recover(context)
        CustomResources.recover(context)
        val root = packageRoot(context)
        val work = workspace(root)
        mkdirChecked(work)
        val preparedPack = File(work, "pack").also(::mkdirChecked)
        try {
            // copyPack throws on any file it cannot copy, so nothing is skipped.
            FileUtils.copyPack(source, preparedPack)
            return installPrepared(
                context,
                root,
                work,
                preparedPack,
                source.name,
                0,
                source.name
            )
        } finally {
            if (!File(work, "journal.json").exists()) work.deleteRecursively()
        }
    }

    /**
     * Shared final step for all three sources. It expects pack to hold files already laid out
     * relative to the game's files directory.
     */
    private fun installPrepared(
        context: Context,
        root: File,
        work: File,
        pack: File,
        fallback: String,
        skippedEmpty: Int,
        existingId: String? = null
    ): Result {
        ResourceFileSafety.requireCompletePack(pack)
        // Requires at least one non-empty file whose first segment is a resource folder, or a
        // top-level common.bpc.
        if (pack.walkTopDown().filter { it.isFile && it.length() > 0 }.none {
                resourcePath(it.relativeTo(pack).invariantSeparatorsPath)
            }
        ) {
            throw IOException("В сборке нет непустых игровых ресурсов")
        }

        // Line breaks are replaced so the title stays on a single line of settings.cfg.
        val title = CurrentAssemblyInfo.title(pack, fallback)
            .replace('\n', ' ')
            .replace('\r', ' ')
        val settings = File(pack, "NEIZZIR/settings.cfg")
        if (!settings.isFile) {
            mkdirChecked(settings.parentFile)
            settings.writeText("Сборка: $title\n", Charsets.UTF_8)
        }
        val catalog = File(root, "sborks").also(::mkdirChecked)
        // Replaces characters not allowed in file names, trims spaces and dots, and limits the
        // result to 96 characters. It then drops characters until the name is at most 220 UTF-8
        // bytes and does not end in a lone high surrogate. For example, "a/b" becomes "a_b".
        val safeName = title.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_")
            .trim()
            .trim('.')
            .take(96)
            .ifBlank { "Локальная сборка" }
            .let { var name = it; while (name.toByteArray(Charsets.UTF_8).size > 220 || Character.isHighSurrogate(name.last())) name = name.dropLast(1); name }
        // Avoids collisions in the catalog: "Pack", then "Pack (2)", then "Pack (3)", and so on.
        var id = existingId ?: safeName
        if (existingId == null) {
            var copy = 2
            while (File(catalog, id).exists()) {
                id = "$safeName ($copy)"
                copy++
            }
        }
        // With existingId, the workspace copy is used as is and the existing catalog folder is
        // left untouched.
        val savedPack = if (existingId == null) child(catalog, id) else pack
        if (existingId == null && !pack.renameTo(savedPack)) {
            throw IOException("Не удалось сохранить сборку в каталоге")
        }

        // The seeded raw resources are written first, then the pack is copied into the same tree.
        val template = File(work, "overlay")
        mkdirChecked(template)
        seed(context, R.raw.common, File(template, "common.bpc"))
        seed(context, R.raw.generic, File(template, "audio/samples/GENERIC.bpc"))
        FileUtils.copyPack(savedPack, template)

        // Collects every path whose current state must be recorded: cleared folders, seeded files,
        // other overlay files outside cleared folders, and the metadata paths.
        val touched = buildSet {
            cleared.forEach { add("files/$it") }
            seeded.forEach { add("files/$it") }
            template.walkTopDown()
                .filter { it.isFile }
                .map { it.relativeTo(template).invariantSeparatorsPath }
                .filterNot { cleared.contains(it.substringBefore('/')) }
                .forEach { add("files/$it") }
            addAll(metadata)
        }
        val changes = JSONArray()
        // existed is captured before anything moves, which lets recover tell replaced files apart
        // from newly created ones.
        touched.forEach { path ->
            changes.put(JSONObject().put("path", path).put("existed", child(root, path).exists()))
        }
        // The journal is written before touching game files so recover() can roll back a partial install.
        val journal = JSONObject().put("phase", "applying").put("changes", changes)
        write(File(work, "journal.json"), journal)

        // For each entry in order, an existing target goes to backup/<index>, then the overlay
        // file, if any, takes its place. The index ties each backup to its journal entry.
        try {
            for (index in 0 until changes.length()) {
                val entry = changes.getJSONObject(index)
                val path = entry.getString("path")
                val target = child(root, path)
                if (entry.getBoolean("existed")) {
                    move(target, File(work, "backup/$index"))
                }
                if (path.startsWith("files/")) {
                    val source = child(template, path.removePrefix("files/"))
                    if (source.exists()) move(source, target)
                }
            }
            SborksResourcesForLaunch.useLauncherResources(context, title, id)
            // Once the phase is committed, recover no longer rolls back and only deletes the
            // workspace.
            write(File(work, "journal.json"), journal.put("phase", "committed"))
        } catch (primary: Exception) {
            try {
                recover(context)
            } catch (secondary: Exception) {
                throw IOException(
                    "${primary.message}. Восстановление не завершено: ${secondary.message}",
                    primary
                )
            }
            throw IOException(
                "${primary.message}. Предыдущие ресурсы восстановлены",
                primary
            )
        }
        // After commit the journal is removed along with the workspace, so the caller's finally
        // block finds nothing to keep.
        work.deleteRecursively()
        return Result(title, id, skippedEmpty)
    }

    @Synchronized
    fun recover(context: Context) {
        val root = packageRoot(context)
        val work = workspace(root)
        val journalFile = File(work, "journal.json")
        if (journalFile.isFile) {
            val journal = JSONObject(journalFile.readText(Charsets.UTF_8))
            if (journal.getString("phase") != "committed") {
                val changes = journal.getJSONArray("changes")
                // Walks the entries in reverse so that later moves are undone before earlier ones.
                for (index in changes.length() - 1 downTo 0) {
                    val entry = changes.getJSONObject(index)
                    val path = entry.getString("path")
                    // Rejects any journal path that is neither under files/ nor one of the
                    // metadata paths.
                    if (!path.startsWith("files/") &&
                        path !in metadata
                    ) {
                        throw IOException("Неверный журнал импорта")
                    }
                    val target = child(root, path)
                    val backup = File(work, "backup/$index")
                    // If a backup exists, it replaces whatever is now at the target. If there is
                    // no backup and the path did not exist before, the new file is removed. An
                    // existed path without a backup was never moved, so it is left alone.
                    if (backup.exists()) {
                        remove(target)
                        move(backup, target)
                    } else if (!entry.getBoolean("existed")) {
                        remove(target)
                    }
                }
            }
        }
        // Failing to clear the workspace throws, which stops the calling install before it stages
        // anything.
        if (work.exists() && !work.deleteRecursively()) {
            throw IOException("Не удалось очистить временные файлы импорта")
        }
    }

    /**
     * Unlike hasResources, only the first segment counts here, and common.bpc must be exactly at
     * the top level.
     */
    private fun resourcePath(path: String): Boolean {
        val first = path.substringBefore('/').lowercase(Locale.ROOT)
        return first in folders || path == "common.bpc"
    }

    /**
     * A path such as "Android/data/x/files/data/a" yields "Android/data/x/files/".
     * "Pack/files/anim/b" yields "Pack/files/". A "files" segment preceded by a resource folder
     * counts only under Android/data.
     */
    private fun resourcePrefix(paths: List<String>): String {
        val split = paths.map { it.split('/') }
        val explicit = split.mapNotNull { parts ->
            val fileIndex = parts.indexOfFirst { it.equals("files", true) }
            when {
                fileIndex < 0 -> null
                parts.take(fileIndex).any { it.lowercase(Locale.ROOT) in folders } ->
                    if (parts.take(2).map { it.lowercase(Locale.ROOT) } == listOf("android", "data")) {
                        parts.take(fileIndex + 1).joinToString("/", postfix = "/")
                    } else {
                        null
                    }
                else -> parts.take(fileIndex + 1).joinToString("/", postfix = "/")
            }
        }.distinct()
        // More than one distinct prefix based on "files" means several packs were supplied
        // together.
        if (explicit.size == 1) return explicit.single()
        if (explicit.size > 1) throw IOException("Выберите ZIP или папку с одной сборкой")

        // Without a "files" prefix, each path's root is everything before its first resource
        // segment. For "Pack/data/a" and "Pack/anim/b", both roots are "Pack", giving "Pack/".
        val roots = split.mapNotNull {
            val index = it.indexOfFirst { part ->
                part.lowercase(Locale.ROOT) in folders || part.equals("common.bpc", true)
            }
            if (index >= 0) it.take(index) else null
        }
        val shallow = roots.minOfOrNull { it.size }
            ?: throw IOException("Не найдены папки NEIZZIR, anim, data или другие ресурсы сборки")
        // Only the shallowest roots compete. Deeper copies nested inside a single pack do not
        // count as another pack.
        val candidates = roots.filter { it.size == shallow }.distinct()
        if (candidates.size != 1) {
            throw IOException("В папке несколько сборок; устанавливайте их по одной")
        }
        return candidates.single().joinToString("/").let { if (it.isEmpty()) "" else "$it/" }
    }

    /**
     * Strips the prefix and fixes the case of known names. For example, with prefix "Pack/",
     * "Pack/Data/x" becomes "data/x". NEIZZIR/Settings.CFG becomes settings.cfg, and logos and
     * top-level previews are lower-cased.
     */
    private fun relative(name: String, prefix: String): String? {
        if (!name.startsWith(prefix)) return null
        val parts = name.removePrefix(prefix).split('/').toMutableList()
        parts[0] = folders[parts[0].lowercase(Locale.ROOT)] ?: parts[0]
        if (parts[0].equals("common.bpc", ignoreCase = true)) {
            parts[0] = "common.bpc"
        }
        if (parts.size == 2 && parts[0] == "NEIZZIR") {
            if (parts[1].equals("settings.cfg", ignoreCase = true)) parts[1] = "settings.cfg"
            val lower = parts[1].lowercase(Locale.ROOT)
            if (lower in setOf("logo.png", "logo.jpg", "logo.jpeg")) {
                parts[1] = lower
            }
        }
        if (parts.size == 1 && parts[0].lowercase(Locale.ROOT) in setOf(
                "preview.png",
                "preview.jpg",
                "preview.jpeg"
            )
        ) {
            parts[0] = parts[0].lowercase(Locale.ROOT)
        }
        // A ".part" last segment marks an unfinished download and aborts the whole install.
        if (parts.last().endsWith(".part", true)) {
            throw IOException("Файл ещё не загружен: $name")
        }
        return parts.joinToString("/")
    }

    private fun ignored(path: String): Boolean = path.split('/').any {
        it == "__MACOSX" || it == ".DS_Store" || it == ".nomedia"
    }

    /**
     * Backslashes become slashes, and empty or "." segments are dropped, so "./a//b" becomes
     * "a/b". A path left with no segments throws.
     */
    private fun normalized(name: String): String {
        val clean = name.replace('\\', '/')
        if (clean.startsWith('/') || clean.contains(':') || clean.contains('\u0000') ||
            clean.split('/').any { it == ".." }
        ) {
            throw IOException("Недопустимый путь в сборке: $name")
        }
        return clean.split('/').filter { it.isNotEmpty() && it != "." }.joinToString("/")
            .ifEmpty { throw IOException("Пустой путь в сборке") }
    }

    /**
     * getExternalFilesDir(null) is the app's "files" directory, so its parent is the package
     * directory. Journal paths are therefore prefixed with "files/".
     */
    private fun packageRoot(context: Context): File =
        context.getExternalFilesDir(null)?.canonicalFile?.parentFile
            ?: throw IOException("Папка игры недоступна")

    private fun workspace(root: File): File = File(root, "config/local-assembly-install")

    /**
     * Canonicalizing resolves links before the check. The result must lie strictly inside root, so
     * root itself is rejected.
     */
    private fun child(root: File, path: String): File {
        val target = File(root, normalized(path)).canonicalFile
        if (!target.path.startsWith(root.canonicalPath + File.separator)) {
            throw IOException("Путь вне папки сборки")
        }
        return target
    }

    private fun mkdirChecked(directory: File) {
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Не удалось создать ${directory.path}")
        }
    }

    /**
     * Uses rename only, with no copy fallback. Source and target must therefore be on the same
     * filesystem.
     */
    private fun move(source: File, target: File) {
        mkdirChecked(target.parentFile)
        if (!source.renameTo(target)) throw IOException("Не удалось переместить ${source.name}")
    }

    private fun remove(file: File) {
        if (file.exists() && !file.deleteRecursively()) {
            throw IOException("Не удалось восстановить ${file.name}")
        }
    }

    /**
     * Overwrites any existing target with the raw resource.
     */
    private fun seed(context: Context, raw: Int, target: File) {
        mkdirChecked(target.parentFile)
        context.resources.openRawResource(raw).use { input ->
            target.outputStream().use(input::copyTo)
        }
    }

    /**
     * Writes and fsyncs a temporary file, then renames it over the target, so a reader finds
     * either the previous journal or the complete new one.
     */
    private fun write(target: File, data: JSONObject) {
        val temp = File(target.parentFile, "${target.name}.tmp")
        FileOutputStream(temp).use {
            it.write(data.toString().toByteArray(Charsets.UTF_8))
            it.fd.sync()
        }
        move(temp, target)
    }

    /**
     * Snapshot taken during visit. Its size and modified values are compared after copying and
     * again before the source file is deleted.
     */
    private data class Source(
        val file: File,
        val path: String,
        val size: Long,
        val modified: Long
    )
}
