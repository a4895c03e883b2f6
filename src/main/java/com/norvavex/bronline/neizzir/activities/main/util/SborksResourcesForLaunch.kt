/*
 * Keeps the game's external resource folders in step with the selected pack or with stock files,
 * using a JSON journal (state.json) and a short summary (sborks.json) in config next to the game
 * folder. prepare runs first: it rolls back any half-finished restore, decides between launcher
 * and menu mode, restores stock files when needed and, in menu mode, reinstalls archives and
 * merges loose models. finalizeForLaunch then adjusts a few files just before the game starts, and
 * markLaunched clears the pending flag afterwards. Each file is written to a synced temporary file
 * and then renamed over its target.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import com.norvavex.bronline.neizzir.activities.main.game.ServerModeManager
import java.io.File
import java.io.IOException
import java.util.Locale
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionMethod
import org.json.JSONArray
import org.json.JSONObject

object SborksResourcesForLaunch {
    /**
     * Archive paths relative to the game folder; in menu mode prepare overwrites each one with its
     * stock copy, or deletes it when stock has none, before it applies deferred archives.
     */
    private val archives = setOf(
        "common.bpc",
        "audio/samples/GENERIC.bpc",
        "audio/GENERIC.bpcmeta",
        "NEIZZIR/NEIZZIR.bpc"
    )

    /**
     * Replaces the journal with a fresh launcher-mode state, dropping any recorded files,
     * installed list and deferred archives; title and catalogId are stored only as labels.
     */
    fun useLauncherResources(context: Context, title: String = "", catalogId: String = "") {
        val gameDir = context.getExternalFilesDir(null)
            ?: throw IOException("Папка игры недоступна")
        // The config folder sits beside the external files folder, not inside it.
        val resources = File(gameDir.parentFile, "config/sborks-resources")
        require(resources.isDirectory || resources.mkdirs())
        val state = JSONObject()
            .put("version", 2)
            .put("phase", "ready")
            .put("mode", "launcher")
            .put("selected", "")
            .put("files", JSONObject())
            .put("installed", JSONArray())
            .put("deferred", JSONObject())
            .put("launch_base", JSONObject())
            .put("pending_launch", false)
            .put("launcher_title", title)
            .put("launcher_pack", catalogId)
        write(File(resources, "state.json"), state)
        write(
            File(resources.parentFile, "sborks.json"),
            JSONObject()
                .put("version", 1)
                .put("mode", "launcher")
                .put("selected", "")
        )
        // A pending stock-reset request is cancelled, so the next prepare does not restore stock.
        removeFile(File(resources, "restore-stock.request"))
    }

    /**
     * Leaves a marker file; the next prepare restores stock files and deletes the marker only
     * after the whole run succeeds.
     */
    fun requestStock(context: Context) {
        val gameDir = context.getExternalFilesDir(null)
            ?: throw IOException("Папка игры недоступна")
        val resources = File(gameDir.parentFile, "config/sborks-resources")
        require(resources.isDirectory || resources.mkdirs())
        SborksStockResources.write(File(resources, "restore-stock.request"), "stock\n")
    }

    // Rolls back an unfinished transaction, restores stock files when needed
    // and records the resulting state before launch.
    fun prepare(context: Context): Boolean {
        val gameDir = context.getExternalFilesDir(null)
            ?: throw IOException("Папка игры недоступна")
        val resources = File(gameDir.parentFile, "config/sborks-resources")
        val state = File(resources, "state.json")
        require(resources.isDirectory || resources.mkdirs())
        // Without a journal, an initial state is built from sborks.json; an empty selection
        // defaults the mode to launcher, otherwise to menu.
        var current = if (state.isFile) {
            read(state)
        } else {
            val legacy = File(resources.parentFile, "sborks.json")
            val legacyJson = if (legacy.isFile) JSONObject(legacy.readText()) else JSONObject()
            val selected = legacyJson.optString("selected")
            JSONObject()
                .put("version", 2)
                .put("phase", "ready")
                .put("selected", selected)
                .put("mode", legacyJson.optString("mode", if (selected.isEmpty()) "launcher" else "menu"))
                .put("files", JSONObject())
                .put("installed", JSONArray())
                .put("launch_base", JSONObject())
                .put("deferred", JSONObject())
        }
        // The JSON text is compared before and after sanitizing, so the file is rewritten only
        // when sanitize changed something.
        val beforeModuleSanitize = current.toString()
        ResourceMountPolicy.sanitize(current)
        if (current.toString() != beforeModuleSanitize) {
            val backupState = File(resources, "state.before-modules-v1.json")
            // The pre-sanitize copy is kept only the first time, so later runs never overwrite the
            // oldest snapshot.
            if (!backupState.exists()) write(backupState, JSONObject(beforeModuleSanitize))
            write(state, current)
        }
        val sborks = File(resources.parentFile, "sborks.json")
        // An applying phase means restoreStockFiles stopped partway; the journal is replayed to
        // put every file back as it was before.
        if (current.getString("phase") == "applying") {
            val changes = current.getJSONArray("changes")
            require(changes.length() <= 20_000) { "Слишком большой журнал сборки" }
            for (index in 0 until changes.length()) {
                val change = changes.getJSONObject(index)
                // Entries flagged deferred are skipped and left as they are.
                if (change.optBoolean("deferred")) continue
                val path = change.getString("path")
                require(allowed(path)) { "Недопустимый ресурс в журнале: $path" }
                val resourceFile = child(gameDir, path)
                val lower = path.lowercase(Locale.ROOT)
                // With server mode on, animation files are deleted instead of restored from
                // backup.
                if (
                    lower.startsWith("anim/") &&
                    (lower.endsWith(".ani") || lower.endsWith(".ifp")) &&
                    ServerModeManager.isServerModeEnabled(File(context.filesDir, "settings.ini"))
                ) {
                    removeFile(resourceFile)
                } else if (change.getBoolean("existed")) {
                    val backup = change.getString("before")
                    require(backup.matches(Regex("""txn/[0-9]+\.before"""))) { "Неверная резервная копия" }
                    val backupFile = child(resources, backup)
                    // replace renames the backup into place, so a second rollback finds no backup;
                    // then the target file must already exist from the earlier rollback.
                    if (backupFile.exists()) {
                        replace(backupFile, resourceFile)
                    } else {
                        require(resourceFile.isFile) { "Утрачена резервная копия $path" }
                    }
                } else {
                    // The file did not exist before the restore, so whatever stock wrote there is
                    // removed.
                    removeFile(resourceFile)
                }
            }
            val rollback = current.getJSONObject("rollback")
            write(
                sborks,
                JSONObject()
                    .put("version", 1)
                    .put("mode", rollback.optString("mode", "menu"))
                    .put("selected", rollback.getString("selected"))
            )
            // The saved rollback object becomes the journal again, undoing both the mode change
            // and the file changes.
            write(state, rollback)
            current = rollback
        }
        require(current.getString("phase") == "ready") { "Неизвестное состояние установки сборки" }
        val stock = SborksStockResources.prepare(context)
        // A version 1 journal is snapshotted once before it is upgraded to version 2 below.
        if (current.getInt("version") == 1 && !File(resources, "legacy-state-v1.json").exists()) {
            write(File(resources, "legacy-state-v1.json"), current)
        }
        val selected = current.getString("selected")
        val resetStock = File(resources, "restore-stock.request").isFile
        // A selected pack whose folder under sborks is gone forces a stock restore, as a reset
        // request does.
        val missingSelectedPack = selected.isNotEmpty() &&
            !child(File(gameDir.parentFile, "sborks"), selected).isDirectory
        // With a pack selected, legacyStock is true, so a state without a mode defaults to menu;
        // with none, only a signature starting with "stock:" does.
        val legacyStock = if (selected.isEmpty()) {
            current.optString("signature").startsWith("stock:")
        } else {
            true
        }
        val mode = current.optString("mode", if (legacyStock) "menu" else "launcher")
        current.put("mode", mode)
        // Menu mode with no pack and no custom_generation restores stock on every prepare;
        // otherwise only a reset request or a missing pack triggers it.
        if (
            mode == "menu" &&
            selected.isEmpty() &&
            current.optString("custom_generation").isEmpty()
        ) {
            current = restoreStockFiles(gameDir, resources, current, stock)
        } else if (resetStock || missingSelectedPack) {
            current = restoreStockFiles(gameDir, resources, current, stock)
        }
        current
            .put("version", 2)
            .put("baseline_kind", "stock")
            .put("stock_generation", stock.signature)
        // In launcher mode the installed list is rebuilt from disk on each prepare; each value
        // records whether stock has a file at that path.
        if (current.optString("mode") == "launcher") {
            // Record every allowed resource currently on disk and whether stock has it.
            val files = JSONObject()
            val installed = JSONArray()
            for (prefix in listOf("anim", "fonts", "data", "NEIZZIR")) {
                val root = child(gameDir, prefix)
                if (!root.isDirectory) continue
                root.walkTopDown().maxDepth(16).filter(File::isFile).forEach { file ->
                    val relative = file.relativeTo(gameDir).invariantSeparatorsPath
                    if (allowed(relative)) {
                        // At most 20,000 files are recorded; one more throws.
                        require(installed.length() < 20_000)
                        installed.put(relative)
                        files.put(relative, stock.file(relative) != null)
                    }
                }
            }
            current.put("files", files).put("installed", installed)
        }
        write(state, current)
        write(sborks, JSONObject().put("version", 1).put("mode", current.getString("mode")).put("selected", current.getString("selected")))
        // Launcher mode stops here and leaves archives and models untouched.
        if (current.optString("mode") == "launcher") return true
        for (relative in archives) {
            val source = stock.file(relative)
            val destination = child(gameDir, relative)
            if (source != null) copy(source, destination) else removeFile(destination)
        }
        // Deferred maps an archive path to a staged copy under pending/, or to an empty string,
        // which means the archive is deleted.
        val deferred = current.optJSONObject("deferred") ?: JSONObject()
        for (relative in deferred.keys()) {
            require(allowed(relative) && relative.lowercase(Locale.ROOT).endsWith(".bpc")) {
                "Неверный отложенный архив"
            }
            val stagedPath = deferred.getString(relative)
            val destination = child(gameDir, relative)
            if (stagedPath.isEmpty()) {
                removeFile(destination)
            } else {
                // Example: "pending/12-3.bpc" passes; any other form is rejected before the copy.
                require(stagedPath.matches(Regex("""pending/[0-9]+-[0-9]+\.bpc"""))) {
                    "Неверный путь подготовленного архива"
                }
                copy(child(resources, stagedPath), destination)
            }
        }
        // Merge installed loose model files into NEIZZIR.bpc.
        installLooseModels(gameDir, current)
        // The reset marker is removed only here, so a run that throws earlier will restore stock
        // again next time.
        if (resetStock) {
            removeFile(File(resources, "restore-stock.request"))
        }
        return true
    }

    // Journals the current resource files, then replaces them with their stock
    // copies (or removes them when stock has none).
    private fun restoreStockFiles(
        gameDir: File,
        resources: File,
        previous: JSONObject,
        stock: SborksStockResources.Stock
    ): JSONObject {
        // An ordered set avoids duplicates between the installed list and the disk scan, and keeps
        // journal indexes matching the later apply loop.
        val paths = linkedSetOf<String>()
        val installed = previous.getJSONArray("installed")
        for (index in 0 until installed.length()) paths += installed.getString(index)
        for (prefix in listOf("anim", "fonts", "data", "NEIZZIR")) {
            val root = child(gameDir, prefix)
            if (!root.isDirectory) continue
            root.walkTopDown().maxDepth(16).forEach { file ->
                if (file.isFile) {
                    val relative = file.relativeTo(gameDir).invariantSeparatorsPath
                    if (allowed(relative) ||
                        relative.startsWith("anim/") && relative.endsWith(".ifp", ignoreCase = true)
                    ) paths += relative
                }
                // The limit is checked after each visited entry, so the scan stops once more than
                // 20,000 paths are collected.
                require(paths.size <= 20_000) { "Слишком много ресурсов для восстановления" }
            }
        }
        var journalIndex = 0
        // A deep copy through text, because previous is stored unchanged as the rollback target
        // while next is modified.
        var next = JSONObject(previous.toString())
        // The custom generation is dropped so the restored state counts as plain stock.
        next.remove("custom_generation")
        next
            .put("version", 2)
            .put("baseline_kind", "stock")
            .put("stock_generation", stock.signature)
            .put("mode", "menu")
            .put("selected", "")
            .put("installed", JSONArray())
            .put("deferred", JSONObject())
            .put("signature", "stock:${stock.signature}")
            .put("pending_launch", true)
        val changes = JSONArray()
        for (relative in paths) {
            require(allowed(relative)) { "Недопустимый ресурс: $relative" }
            val target = child(gameDir, relative)
            // Backups are numbered by position: the third path gets "txn/2.before", the form the
            // rollback regex accepts.
            val backup = "txn/$journalIndex.before"
            val existed = target.isFile
            if (existed) {
                val backupFile = child(resources, backup)
                // copy rejects empty sources, so a zero-length file is backed up by writing an
                // empty file directly.
                if (target.length() > 0L) {
                    copy(target, backupFile)
                } else {
                    require(backupFile.parentFile?.let { it.isDirectory || it.mkdirs() } == true)
                    backupFile.writeBytes(ByteArray(0))
                }
            }
            changes.put(JSONObject().put("path", relative).put("before", backup).put("existed", existed))
            journalIndex++
        }
        // The journal with every backup is persisted before any game file changes, so a crash
        // during the apply loop can be rolled back by prepare.
        next.put("phase", "applying").put("changes", changes).put("rollback", previous)
        write(File(resources, "state.json"), next)
        // Each path gets its stock copy, or is deleted when stock has none.
        for (relative in paths) {
            val target = child(gameDir, relative)
            val original = stock.file(relative)
            if (original != null) copy(original, target) else removeFile(target)
        }
        write(
            File(resources.parentFile, "sborks.json"),
            JSONObject().put("version", 1).put("mode", "menu").put("selected", "")
        )
        // Changes and rollback are dropped only after all files and sborks.json are written; the
        // second state write ends the transaction.
        next.put("phase", "ready")
        next.remove("changes")
        next.remove("rollback")
        write(File(resources, "state.json"), next)
        return next
    }

    // Right before launch: in launcher mode strips boot entries from texdb.dat;
    // otherwise restores the stock chat font and the selected pack's animations.
    fun finalizeForLaunch(context: Context) {
        val gameDir = context.getExternalFilesDir(null) ?: return
        val resources = File(gameDir.parentFile, "config/sborks-resources")
        val stateFile = File(resources, "state.json")
        if (!stateFile.isFile) return
        val state = read(stateFile)
        // Requires a journal already upgraded by prepare; other states throw.
        require(state.getInt("version") == 2 && state.optString("baseline_kind") == "stock")
        if (state.optString("mode") == "launcher") {
            val texdb = child(gameDir, "data/texdb.dat")
            if (texdb.isFile) {
                val lines = texdb.readLines()
                val filtered = SborksLaunchTextures.withoutBootDatabase(lines)
                // The texture database is rewritten only if the filter removed lines, always
                // ending with a newline.
                if (filtered != lines) {
                    SborksStockResources.write(texdb, filtered.joinToString("\n", postfix = "\n"))
                }
            }
            return
        }
        // The chat font is reset to its stock copy, or deleted when stock has none, in any mode
        // except launcher.
        val chatFont = SborksStockResources.prepare(context).file("fonts/arial.ttf")
        if (chatFont != null) copy(chatFont, child(gameDir, "fonts/arial.ttf"))
        else removeFile(child(gameDir, "fonts/arial.ttf"))
        state.put("hot_chat_font", true)
        write(stateFile, state)
        // Derive the animation list once from the selected pack's ANP2/ANP3 files.
        var hotAnimations = state.optJSONArray("hot_animations")
        // The list is computed once and cached in the journal, even when empty; later launches
        // reuse it.
        if (hotAnimations == null && state.getString("selected").isNotEmpty()) {
            hotAnimations = JSONArray()
            child(File(gameDir.parentFile, "sborks"), state.getString("selected"))
                .resolve("anim").listFiles()?.filter {
                    it.isFile && (it.extension.equals("ani", true) || it.extension.equals("ifp", true))
                }?.forEach { file ->
                    val header = ByteArray(4)
                    // Only files whose first four bytes read "ANP2" or "ANP3" count; "Walk.IFP"
                    // with such a header yields "anim/walk.ani".
                    if (file.inputStream().use { it.read(header) } == 4 &&
                        String(header, Charsets.US_ASCII) in setOf("ANP2", "ANP3")
                    ) hotAnimations.put("anim/${file.nameWithoutExtension.lowercase(Locale.ROOT)}.ani")
                }
            state.put("hot_animations", hotAnimations)
            write(stateFile, state)
        }
        // No cached list and no selected pack means no animations are restored.
        if (hotAnimations == null) return
        // More than 512 entries, or any entry outside anim/ or not ending in .ani, throws before
        // or during the loop.
        require(hotAnimations.length() <= 512)
        val stock = SborksStockResources.prepare(context)
        for (index in 0 until hotAnimations.length()) {
            val relative = hotAnimations.getString(index)
            require(relative.startsWith("anim/") && relative.endsWith(".ani"))
            val original = stock.file(relative)
            val target = child(gameDir, relative)
            if (original != null) copy(original, target) else removeFile(target)
        }
    }

    /**
     * Clears the pending_launch flag that restoreStockFiles sets; it throws if a restore is still
     * in the applying phase.
     */
    fun markLaunched(context: Context) {
        val gameDir = context.getExternalFilesDir(null) ?: return
        val stateFile = File(gameDir.parentFile, "config/sborks-resources/state.json")
        if (!stateFile.isFile) return
        val state = read(stateFile)
        require(state.getString("phase") == "ready") { "Установка сборки ещё не закончена" }
        state.put("pending_launch", false)
        write(stateFile, state)
    }

    private fun read(file: File): JSONObject {
        // The journal must be 1 byte to 2 MiB and declare version 1 or 2.
        require(file.length() in 1..2 * 1024 * 1024) { "Неверный размер журнала сборки" }
        return JSONObject(file.readText()).also { require(it.getInt("version") in 1..2) { "Неизвестная версия журнала сборки" } }
    }

    /**
     * Resolves a relative path under root and refuses anything that could leave it.
     */
    private fun child(root: File, relative: String): File {
        require(relative.isNotBlank() && relative.length <= 1024 && !relative.contains('\\') && !relative.contains(':'))
        // Splitting on "/" rejects "a//b", "./x" and "../x" before any file system lookup.
        require(relative.split('/').all { it.isNotBlank() && it != "." && it != ".." })
        val rootPath = root.canonicalFile
        val file = File(root, relative).canonicalFile
        // The canonical check also catches symlinks that lead outside root; root itself never
        // qualifies because a separator must follow.
        require(file.path.startsWith(rootPath.path + File.separator)) { "Путь выходит за папку ресурсов" }
        return file
    }

    private fun allowed(path: String): Boolean {
        // Paths the mount policy treats as module files are never allowed, even if a rule below
        // would match.
        if (ResourceMountPolicy.moduleFile(path)) return false
        val lower = path.lowercase(Locale.ROOT)
        if (SborksLaunchTextures.isResource(path) ||
            lower == "neizzir/custom_active.astc.zip" ||
            lower == "neizzir/custom_active.astc.zip.tmb"
        ) return true
        // Example: "NEIZZIR/custom_db/car_1.astc.zip.tmb" matches; names with spaces or other
        // characters do not.
        if (lower.matches(Regex("""neizzir/custom_db/[a-z0-9_.-]+\.astc\.zip(?:\.tmb)?"""))) {
            return true
        }
        return when {
            lower in setOf(
                "data/timecyc.json",
                "data/colorcyc.dat",
                "data/colorcycle.dat",
                "data/particle.cfg"
            ) -> true
            lower.startsWith("anim/") -> lower.endsWith(".ani") || lower.endsWith(".ifp")
            lower.startsWith("fonts/") -> lower.endsWith(".ttf") || lower.endsWith(".otf")
            // The .astc.bpc exclusion qualifies only the .bpc suffix, because && binds tighter
            // than ||; .mp3, .wav, .ogg, .mod and .dff files pass on suffix alone.
            lower.startsWith("neizzir/") -> {
                lower.endsWith(".mp3") || lower.endsWith(".wav") || lower.endsWith(".ogg") ||
                    lower.endsWith(".mod") || lower.endsWith(".dff") || lower.endsWith(".bpc")
                    && !lower.endsWith(".astc.bpc")
            }
            else -> false
        }
    }

    /**
     * Builds the new NEIZZIR.bpc in a temporary file next to it, so the target changes only by one
     * rename.
     */
    private fun installLooseModels(gameDir: File, state: JSONObject) {
        val installed = state.getJSONArray("installed")
        val installedPaths = (0 until installed.length()).map(installed::getString)
        val models = installedPaths.filter {
            it.startsWith("NEIZZIR/") && it.endsWith(".mod", ignoreCase = true)
        }
        if (models.isEmpty()) return
        val target = child(gameDir, "NEIZZIR/NEIZZIR.bpc")
        require(target.parentFile?.let { it.isDirectory || it.mkdirs() } == true)
        val temporary = File.createTempFile(".sborks-models-", ".bpc", target.parentFile)
        try {
            // With no existing archive the empty temporary file is deleted, so the zip library
            // starts a new archive at that path.
            if (target.isFile) copy(target, temporary) else require(temporary.delete())
            ZipFile(temporary).use { zip ->
                require(!temporary.exists() || zip.isValidZipFile) { "NEIZZIR.bpc не является ZIP моделей" }
                models.forEach { source ->
                    val local = child(gameDir, source)
                    require(local.isFile && local.length() > 0L) { "Пустая модель: $source" }
                    val relative = source.removePrefix("NEIZZIR/")
                    // Headers are read again for each model, so entries added in earlier steps are
                    // seen.
                    val fileHeaders = if (temporary.exists()) zip.fileHeaders else emptyList()
                    val files = fileHeaders.filter { !it.isDirectory }
                    val exactHeader = files.firstOrNull {
                        it.fileName.equals(relative, ignoreCase = true)
                    }
                    // Fallback: entries in any folder whose file name equals the model's name,
                    // ignoring case.
                    val legacyHeaders = files.filter {
                        it.fileName.substringAfterLast('/')
                            .equals(local.name, ignoreCase = true)
                    }
                    // Without an exact entry, fall back to the single entry with the same file name.
                    require(exactHeader != null || legacyHeaders.size <= 1) {
                        "Неоднозначное имя модели: $source"
                    }
                    val header = exactHeader ?: legacyHeaders.singleOrNull()
                    // A matched entry keeps its name; "NEIZZIR/cars/bus.mod" replaces
                    // "models/bus.mod" when that is the only bus.mod, otherwise it is added as
                    // "cars/bus.mod".
                    val entryName = header?.fileName ?: relative
                    if (header != null) zip.removeFile(header)
                    zip.addFile(local, ZipParameters().apply {
                        fileNameInZip = entryName
                        // Models are stored without compression.
                        compressionMethod = CompressionMethod.STORE
                    })
                }
            }
            // After a successful rename the finally block's delete has nothing left to remove.
            replace(temporary, target)
        } finally {
            temporary.delete()
        }
    }

    /**
     * Renames source over target and throws if the rename fails.
     */
    private fun replace(source: File, target: File) {
        require(target.parentFile?.let { it.isDirectory || it.mkdirs() } == true)
        if (!source.renameTo(target)) throw IOException("Не удалось заменить ${target.name}")
    }

    /**
     * Missing files are ignored; a directory at the path, or a failed delete, throws.
     */
    private fun removeFile(file: File) {
        if (file.exists() && (!file.isFile || !file.delete())) {
            throw IOException("Не удалось восстановить ${file.name}")
        }
    }

    /**
     * Copies through a synced temporary file and then renames, so target holds either its old
     * content or the full copy; empty sources throw.
     */
    private fun copy(source: File, target: File) {
        val sourceSize = source.length()
        require(source.isFile && sourceSize > 0L) { "Отсутствует резервная копия ${source.name}" }
        require(target.parentFile?.let { it.isDirectory || it.mkdirs() } == true)
        val temporary = File.createTempFile(".sborks-", ".tmp", target.parentFile)
        try {
            source.inputStream().use { input ->
                temporary.outputStream().use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
            // Both sizes are checked again after the copy, so a source that changed length during
            // copying is rejected.
            require(temporary.length() == sourceSize && source.length() == sourceSize) {
                "Неполная резервная копия ${source.name}"
            }
            replace(temporary, target)
        } finally {
            temporary.delete()
        }
    }

    private fun write(target: File, state: JSONObject) {
        // The temporary name is fixed per target, so the next write to the same target reuses it.
        val temporary = File(target.parentFile, "${target.name}.launcher.tmp")
        try {
            temporary.outputStream().use { output ->
                output.write(state.toString(2).toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            replace(temporary, target)
        } finally {
            temporary.delete()
        }
    }
}
