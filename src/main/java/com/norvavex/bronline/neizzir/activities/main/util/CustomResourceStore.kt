/*
 * Keeps versioned directories ("generations") of custom resources under a root and copies the
 * active one into the files/ tree, with a journal that can undo the copy. Editing copies the
 * active generation into a new directory, runs the caller's action on it, validates it, then
 * publishes by rewriting state.json to name the new generation; the state read before staging must
 * be unchanged when publishing. applyForLaunch saves the prior content of every path it may touch
 * into a transaction journal before writing, and recover restores those copies unless the journal
 * is marked committed. Writes go through a temp file and a replace, and paths are resolved through
 * child so they stay inside their root.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.zip.CRC32
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionMethod
import org.json.JSONArray
import org.json.JSONObject

/**
 * root is the base for both config/ and files/; checkpoint receives stage names ("staged",
 * "publishing", "applied:<path>") and does nothing by default.
 */
internal class CustomResourceStore(
    private val root: File,
    private val checkpoint: (String) -> Unit = {}
) {
    // previous is the serialized state captured before staging; publish, restore and discard
    // compare it with the current state to detect concurrent changes.
    data class Prepared(val previous: String, val generation: String, val directory: File)

    // These getters resolve through child on every access, so a symlinked config directory makes
    // them throw.
    private val stateFile get() = child(root, "config/sborks-resources/state.json")
    private val storage get() = child(root, "config/custom-resources")
    private val transaction get() = File(storage, "launch-txn")

    // An existing state.json must be 1 byte to 2 MiB and in phase "ready". Otherwise a version 2
    // default is built from legacy config/sborks.json, with mode "launcher" when nothing is
    // selected and "menu" otherwise. The default is returned but not written.
    fun state(): JSONObject {
        if (stateFile.isFile) {
            require(stateFile.length() in 1..2_097_152)
            val state = JSONObject(stateFile.readText())
            require(state.getString("phase") == "ready") { "Сначала завершите восстановление сборки" }
            return state
        }
        val old = child(root, "config/sborks.json").takeIf(File::isFile)
            ?.let { JSONObject(it.readText()) } ?: JSONObject()
        val selected = old.optString("selected")
        return JSONObject()
            .put("version", 2).put("phase", "ready").put("selected", selected)
            .put("mode", old.optString("mode", if (selected.isEmpty()) "launcher" else "menu"))
            .put("files", JSONObject()).put("installed", JSONArray())
            .put("deferred", JSONObject()).put("launch_base", JSONObject())
    }

    // Returns null when no generation is set. A name must be 32 lowercase hex characters, so it
    // cannot leave generations/; a valid name with no directory throws.
    fun active(state: JSONObject = state()): File? {
        val generation = state.optString("custom_generation")
        if (generation.isEmpty()) return null
        if (!generationPattern.matches(generation)) throw IllegalArgumentException("Неверное поколение Custom")
        return child(storage, "generations/$generation")
            .takeIf(File::isDirectory) ?: throw IllegalArgumentException("Ресурсы Custom отсутствуют")
    }

    // If publish fails, discard removes the staged generation (unless it already became current)
    // and the original error is rethrown.
    fun edit(action: (File) -> Unit) {
        val prepared = prepare(action)
        runCatching { publish(prepared) }.getOrElse { error ->
            discard(prepared)
            throw error
        }
    }

    // Runs recover first so an interrupted launch cannot leave files/ half-applied while staging.
    fun prepare(action: (File) -> Unit): Prepared {
        recover()
        val previous = state()
        // A UUID without dashes gives 32 lowercase hex characters, matching generationPattern;
        // mkdirs fails the check if the directory already exists.
        val generation = UUID.randomUUID().toString().replace("-", "")
        val staged = child(storage, "generations/$generation").also { check(it.mkdirs()) }
        return runCatching {
            // Copies every file of the current generation, so the action edits a full copy and the
            // live generation stays untouched.
            active(previous)?.let { old ->
                old.walkTopDown().filter { it.isFile }
                    .forEach { copy(it, child(staged, it.relativeTo(old).invariantSeparatorsPath)) }
            }
            action(staged)
            validate(staged)
            checkpoint("staged")
            // State is re-read after the checkpoint; if another writer changed it meanwhile, the
            // staged directory is deleted and an error is raised.
            check(state().toString() == previous.toString()) {
                "Сборка изменилась во время установки Custom; повторите установку"
            }
            Prepared(previous.toString(), generation, staged)
        }.getOrElse { error ->
            staged.deleteRecursively()
            throw error
        }
    }

    // The state written is the captured previous state plus the new generation, which is why it
    // must still equal the current state.
    fun publish(prepared: Prepared, pendingLaunch: Boolean = true) {
        check(state().toString() == prepared.previous) { "Сборка изменилась; повторите применение Custom" }
        // Rejects a Prepared whose directory is not exactly the directory of its generation.
        check(prepared.directory == child(storage, "generations/${prepared.generation}"))
        checkpoint("publishing")
        write(stateFile, JSONObject(prepared.previous)
            .put("custom_generation", prepared.generation)
            .put("custom_pending_launch", pendingLaunch))
    }

    // A no-op when the state already equals the captured one; rolls back only while the state
    // still names this generation, so a newer selection is not overwritten.
    fun restore(prepared: Prepared) {
        val current = state()
        if (current.toString() == prepared.previous) return
        check(current.optString("custom_generation") == prepared.generation) { "Выбор уже изменился; откат отменён" }
        write(stateFile, JSONObject(prepared.previous))
    }

    // Deletes the staged directory only while it is not the published generation, so discarding
    // after a successful publish keeps the files.
    fun discard(prepared: Prepared) {
        if (state().optString("custom_generation") != prepared.generation &&
            prepared.directory == child(storage, "generations/${prepared.generation}")
        ) prepared.directory.deleteRecursively()
    }

    // Falls back to an empty object when there is no active generation or the file is missing or
    // over 2 MiB; active() can still throw.
    fun selections(): JSONObject = active()?.let { File(it, ".custom-selection.json") }
        ?.takeIf { it.isFile && it.length() <= 2_097_152 }?.let { JSONObject(it.readText()) }
        ?: JSONObject()

    // Checks each staged file: path containment, the allow-list, at most 20,000 files, and a size
    // from 1 byte to 2 GiB.
    private fun validate(staged: File) {
        var count = 0
        staged.walkTopDown().filter { it.isFile }.forEach { source ->
            val relative = source.relativeTo(staged).invariantSeparatorsPath
            child(staged, relative) // canonical containment
            require(allowed(relative)) { "Неподдерживаемый ресурс Custom: $relative" }
            count++
            require(count <= 20_000 && source.length() in 1..2_147_483_648L)
            if (source.extension.lowercase() in setOf("zip", "bpc")) {
                ZipFile(source).use { zip ->
                    require(zip.isValidZipFile) { "Повреждён архив ${source.name}" }
                    require(zip.fileHeaders.size <= 200_000)
                    zip.fileHeaders.filterNot { it.isDirectory }.forEach { item ->
                        child(staged, item.fileName.replace('\\', '/'))
                        require(item.uncompressedSize in 1..134_217_728L)
                        val crc = CRC32(); var read = 0L; val buffer = ByteArray(65_536)
                        zip.getInputStream(item).use { input ->
                            while (true) {
                                val part = input.read(buffer)
                                if (part < 0) break
                                read += part
                                // Stops as soon as the stream yields more bytes than the header
                                // declares.
                                require(read <= item.uncompressedSize)
                                crc.update(buffer, 0, part)
                            }
                        }
                        // Requires both the exact declared length and a matching CRC; for example,
                        // a 10-byte header with 9 bytes read fails.
                        require(read == item.uncompressedSize && crc.value == item.crc) { "Ошибка CRC ${item.fileName}" }
                    }
                }
            }
            // Opening read-write and syncing forces each staged file to disk before the state can
            // point at it.
            RandomAccessFile(source, "rw").use { it.fd.sync() }
        }
    }

    // Rolls back an uncommitted launch transaction using its journal, then drops the journal.
    fun recover() {
        val journal = File(transaction, "journal.json")
        if (journal.isFile) {
            val root = JSONObject(journal.readText())
            if (!root.optBoolean("committed")) {
                val changes = root.getJSONArray("changes")
                for (i in 0 until changes.length()) {
                    // Index i matches the saved copy before/i that applyForLaunch wrote for the
                    // same journal entry.
                    val entry = changes.getJSONObject(i); val target = child(this.root, entry.getString("path"))
                    // Files that existed get their saved copy back; paths that did not exist are
                    // deleted, undoing files the launch created.
                    if (entry.getBoolean("existed")) copy(File(transaction, "before/$i"), target)
                    else check(!target.exists() || target.delete())
                }
            }
        }
        // The transaction directory is removed whether the journal was committed or not, so the
        // next applyForLaunch can create it again.
        check(!transaction.exists() || transaction.deleteRecursively())
    }

    // deferCommit leaves the journal uncommitted, so the caller must later call commitLaunch, or
    // recover to roll back; coldPreset swaps data/timecyc.json for a table built from one preset.
    fun applyForLaunch(
        restrictedAnimations: Boolean,
        deferCommit: Boolean = false,
        coldPreset: Boolean = false,
    ) {
        // Recovering first rolls back an interrupted earlier launch before a new journal is taken;
        // with no active generation nothing is applied.
        recover(); val state = state(); val active = active(state) ?: return
        val sourceFiles = active.walkTopDown().filter { it.isFile }
            .associateBy { it.relativeTo(active).invariantSeparatorsPath }
            .filterKeys { !it.startsWith(".") && (!restrictedAnimations || !it.startsWith("anim/")) }.toMutableMap()
        val expansion = File(storage, "mounts-${UUID.randomUUID()}")
        check(expansion.mkdirs())
        try {
            // Entries from the mount expansion overwrite source entries with the same relative
            // path.
            sourceFiles += CustomTextureMounts.prepare(active, expansion, root)
        } catch (error: Exception) {
            expansion.deleteRecursively()
            throw error
        }
        // The preset id comes from layers.tcp.parameters.preset; a missing or zero id means no
        // replacement file.
        val coldPresetFile = if (coldPreset) {
            val tcp = CustomLayers.read(active).getJSONObject("layers").optJSONObject("tcp")
            val presetId = tcp?.optJSONObject("parameters")?.optInt("preset") ?: 0
            if (presetId > 0) {
                val midday = JSONObject(
                    child(active, "data/timecyclePresets/timecyclePreset$presetId.json").readText(),
                )
                midday.remove("TimePeriod"); midday.remove("Weather")
                // TimePeriod and Weather are removed, and the same object is copied 8 times per
                // row for 22 rows, giving 176 identical entries.
                val weather = JSONArray(); repeat(8) { weather.put(JSONObject(midday.toString())) }
                val table = JSONArray(); repeat(22) { table.put(JSONArray(weather.toString())) }
                // The temp file lives in storage and is deleted in the finally block after being
                // copied.
                File.createTempFile(".cold-preset-", ".json", storage).also { file ->
                    file.writeText(table.toString())
                    sourceFiles["data/timecyc.json"] = file
                }
            } else null
        } else null
        val writes = sourceFiles.keys.toMutableSet()
        val deletions = linkedSetOf<String>()
        // Paths listed under "absent" are deleted from files/; each must pass the allow-list and
        // must not start with a dot.
        CustomLayers.read(active).optJSONArray("absent")?.let { absent ->
            for (index in 0 until absent.length()) {
                val path = absent.getString(index)
                require(allowed(path) && !path.startsWith('.'))
                deletions.add(path)
            }
        }
        sourceFiles.forEach { (path, source) ->
            val siblingExtensions = when {
                // For a wav, ogg or extensionless file in this tree, files in the target directory
                // with the same base name (ignoring case) but another of these extensions are
                // queued for deletion; for example, installing sound_1.ogg removes an existing
                // sound_1.wav.
                path.startsWith("NEIZZIR/") && source.extension.lowercase() in
                    setOf("", "wav", "ogg") -> setOf("", "wav", "ogg")
                path.startsWith("anim/") -> setOf("", "")
                else -> emptySet()
            }
            if (siblingExtensions.isNotEmpty()) {
                // listFiles returns null when the target directory does not exist yet, and then
                // nothing is queued.
                child(this.root, "files/$path").parentFile!!.listFiles()
                    ?.filter {
                        it.isFile && it.nameWithoutExtension.equals(
                            source.nameWithoutExtension, true
                        ) && it.extension.lowercase() in siblingExtensions
                    }?.forEach {
                        if (it.name != source.name) deletions.add(
                            it.relativeTo(File(this.root, "files")).invariantSeparatorsPath
                        )
                    }
            }
        }
        // Deletions and the .tmb companion of the texture archive are journaled too, so recover
        // can restore them.
        writes += deletions
        if (writes.contains(TEXTURES)) writes.add("$TEXTURES.tmb")
        // With a deferred commit, extra paths are backed up so later steps may change them and
        // still be rolled back by recover.
        if (deferCommit) {
            writes += listOf(
                "common.bpc", "data/config.dat",
                "", MODELS,
            )
            if (sourceFiles.keys.any { it.startsWith("NEIZZIR/GENRL/", ignoreCase = true) }) {
                writes += listOf(
                    "audio/samples/GENERIC.bpc",
                    "audio/GENERIC.bpcmeta",
                )
            }
            if (sourceFiles.keys.any { it.startsWith("anim/") }) writes += ""
        }
        // Each path's index becomes its before/<index> backup name; state.json is journaled last
        // so rollback also restores the state.
        val before = JSONArray(); val journalPaths = writes.map { "files/$it" } + "config/sborks-resources/state.json"
        check(transaction.mkdirs())
        // Only existing files are copied; missing ones are recorded with existed=false, so recover
        // deletes whatever the launch creates there.
        journalPaths.forEachIndexed { i, path -> val target = child(root, path); if (target.isFile) copy(target, File(transaction, "before/$i")); before.put(JSONObject().put("path", path).put("existed", target.isFile)) }
        val journal = JSONObject().put("changes", before)
        // The journal is on disk before any target is changed, so a crash from here on can be
        // rolled back.
        write(File(transaction, "journal.json"), journal)
        try {
            deletions.forEach { val target = child(root, "files/$it"); check(!target.exists() || target.delete()) }
            sourceFiles.forEach { (path, source) ->
                val target = child(root, "files/$path")
                // The model archive is merged into the existing archive instead of replacing it.
                if (path == MODELS) mergeModels(source, target) else copy(source, target)
                checkpoint("applied:$path")
            }
            if (sourceFiles.containsKey(TEXTURES)) copy(child(root, "files/$TEXTURES"), child(root, "files/$TEXTURES.tmb"))
            val installed = state.optJSONArray("installed") ?: JSONArray()
            // installed becomes the sorted union of earlier names and every path written or
            // deleted now; files gets false only for names it lacks, keeping existing values.
            val names = (0 until installed.length()).map(installed::getString).toMutableSet()
            names.addAll(sourceFiles.keys); names.addAll(deletions); if (sourceFiles.containsKey(TEXTURES)) names.add("$TEXTURES.tmb")
            state.put("installed", JSONArray(names.sorted()))
            val files = state.optJSONObject("files") ?: JSONObject(); names.forEach { if (!files.has(it)) files.put(it, false) }; state.put("files", files)
            state.put("custom_pending_launch", false)
            write(stateFile, state)
            // With deferCommit the journal stays uncommitted, so a later recover still restores
            // the pre-launch files.
            if (!deferCommit) commitLaunch()
        } catch (error: Exception) {
            // Any exception rolls back every journaled path before rethrowing; temp files are
            // removed in all cases.
            recover()
            throw error
        } finally {
            coldPresetFile?.delete()
            expansion.deleteRecursively()
        }
    }

    // Once the journal is marked committed, recover only deletes it, so a failed cleanup is
    // ignored and leaves the applied files in place.
    fun commitLaunch() {
        val journal = File(transaction, "journal.json")
        if (!journal.isFile) return
        write(journal, JSONObject(journal.readText()).put("committed", true))
        runCatching { recover() }
    }

    // Runs the model merge on a temporary copy of the installed archive to surface merge errors
    // without touching files/.
    fun verifyModelsForLaunch(stage: File, temporary: File) {
        val patch = File(stage, MODELS)
        if (!patch.isFile) return
        val preview = File(temporary, "verify-models.bpc")
        val base = child(root, "files/$MODELS")
        if (base.isFile) copy(base, preview)
        try {
            mergeModels(patch, preview)
        } finally {
            preview.delete()
        }
    }

    // The archive is built in a temp file in the target directory so the final replace stays
    // within one directory.
    private fun mergeModels(source: File, target: File) {
        check(target.parentFile!!.isDirectory || target.parentFile!!.mkdirs())
        val tmp = File.createTempFile(".custom-models-", "", target.parentFile)
        try {
            // Without an existing target, the temp file is deleted so the first addStream creates
            // a new archive, and tmp.exists() below skips the removal step.
            if (target.isFile) copy(target, tmp) else check(tmp.delete())
            ZipFile(source).use { incoming ->
                incoming.fileHeaders.filterNot {
                    // Records recognised by CustomCollisionMounts are skipped here and given to
                    // CustomCollisionMounts.merge afterwards.
                    it.isDirectory || CustomCollisionMounts.isRecord(it.fileName)
                }.forEach { entry ->
                    ZipFile(tmp).use { outgoing ->
                        if (tmp.exists()) {
                            // Existing entries are matched by base file name ignoring case and
                            // directory, so incoming a/x.mod removes b/X.MOD before it is added.
                            val name = entry.fileName.substringAfterLast('/')
                            outgoing.fileHeaders
                                .filter { it.fileName.substringAfterLast('/').equals(name, true) }
                                .forEach { stale -> outgoing.removeFile(stale) }
                        }
                        incoming.getInputStream(entry).use { input ->
                            outgoing.addStream(input, ZipParameters().apply {
                                fileNameInZip = entry.fileName
                                compressionMethod = CompressionMethod.STORE
                            })
                        }
                    }
                }
            }
            CustomCollisionMounts.merge(source, tmp)
            replaceFile(tmp, target)
        } finally {
            tmp.delete()
        }
    }

    companion object {
        const val MODELS = "NEIZZIR/NEIZZIR.bpc"
        const val TEXTURES = "NEIZZIR/custom_active.astc.zip"
        const val DATABASE = "NEIZZIR/custom_active"
        private val generationPattern = Regex("[0-9a-f]{32}")
        /**
         * Internal and mutable so the replace step can be swapped; by default it is an atomic
         * move, which fails across file systems.
         */
        internal var replaceFile: (File, File) -> Unit = { source, target ->
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        }
        /**
         * Rejects empty paths, backslashes, colons and empty, "." or ".." segments, then compares
         * canonical and absolute forms; returns the non-canonical file.
         */
        fun child(root: File, path: String): File {
            require(path.isNotEmpty() && !path.contains('\\') && !path.contains(':'))
            require(path.split('/').all { it.isNotEmpty() && it != "." && it != ".." })
            val base = root.canonicalFile; val file = File(base, path); val canonical = file.canonicalPath
            // Adding the separator keeps a sibling such as root "res" from accepting "res2/...".
            if (!canonical.startsWith(base.path + File.separator))
                throw ResourcePathException(
                    "Путь вне ресурсов: $path", base, path
                )
            // A canonical path that differs from the absolute one, ignoring case, means a symlink
            // was crossed; case-only differences are tolerated.
            if (canonical != file.absolutePath &&
                !canonical.equals(file.absolutePath, true)
            ) throw ResourcePathException(
                "Символьная ссылка в ресурсах: $path", base, path
            )
            return file
        }
        /**
         * Refuses empty sources, writes and syncs a temp copy next to the target, checks its
         * length, then replaces the target; deleting the temp afterwards is harmless once moved.
         */
        fun copy(source: File, target: File) {
            require(source.isFile && source.length() > 0) { "Пустой ресурс: ${source.name}" }
            check(target.parentFile!!.isDirectory || target.parentFile!!.mkdirs())
            val tmp = File.createTempFile(".custom-", ".tmp", target.parentFile)
            try {
                source.inputStream().use { input -> tmp.outputStream().use { output -> input.copyTo(output); output.fd.sync() } }
                check(tmp.length() == source.length())
                replaceFile(tmp, target)
            } finally { tmp.delete() }
        }
        /**
         * The JSON is written as UTF-8 to a synced temp file, then moved over the target, so
         * readers see either the old or the new file.
         */
        fun write(target: File, value: JSONObject) {
            check(target.parentFile!!.isDirectory || target.parentFile!!.mkdirs())
            val tmp = File.createTempFile(".custom-json-", ".tmp", target.parentFile)
            try { tmp.outputStream().use { it.write(value.toString().toByteArray()); it.fd.sync() }; replaceFile(tmp, target) } finally { tmp.delete() }
        }
        fun putArchiveFile(archive: File, source: File, name: String) {
            check(archive.parentFile!!.isDirectory || archive.parentFile!!.mkdirs())
            // Entry names are stored lowercase with forward slashes, and child checks the name
            // against the archive's directory.
            val path = name.replace('\\', '/').lowercase()
            child(archive.parentFile!!, path)
            ZipFile(archive).use { zip ->
                if (archive.exists()) zip.fileHeaders.filter { existing ->
                    val entry = existing.fileName.replace('\\', '/')
                    if (path.startsWith("")) entry.equals(path, true)
                    else !entry.startsWith("") &&
                        entry.substringAfterLast('/').equals(path.substringAfterLast('/'), true)
                }.forEach { zip.removeFile(it) }
                zip.addFile(source, ZipParameters().apply {
                    fileNameInZip = path
                    compressionMethod = CompressionMethod.STORE
                    isOverrideExistingFilesInZip = true
                })
            }
        }
        /**
         * Drops every line whose text before '#' or ';' is a TEXDB directive naming DATABASE
         * (ignoring case and slash style), then adds one such line at the top when enabled; for
         * example, "texdb NEIZZIR\custom_active ; x" is removed.
         */
        fun mount(lines: List<String>, enabled: Boolean): List<String> {
            val rest = lines.filterNot { it.substringBefore('#').substringBefore(';').trim()
                .split(Regex("\\s+"), 2).run { size == 2 && get(0).equals("TEXDB", true) &&
                        get(1).trim(*charArrayOf()).replace('\\', '/').equals(DATABASE, true) } }
            return if (enabled) listOf("TEXDB $DATABASE") + rest else rest
        }
        /**
         * Accepts exact names, numbered timecycle presets of up to three digits, collision stock
         * files, per-layer textures and models, __db paths that CustomTextureKey.decode accepts,
         * per-layer files/ paths whose inner path is itself allowed and not dot-prefixed, and
         * numbered sound files (ignoring case).
         */
        private fun allowed(path: String): Boolean {
            val exact = setOf(
                TEXTURES, MODELS, ".foliage.json",
                ".custom-selection.json", ".custom-layers.json",
                ".custom-request.json", ".custom-tcp.json",
                ".collision-mounts.json",
                "fonts/arial.ttf", "data/timecyc.json",
                "data/particle.cfg",
            )
            return path in exact || path.matches(
                Regex("data/timecyclePresets/timecyclePreset[0-9]{1,3}\\.json")
            ) || path.matches(
                Regex("\\.collision-stock/[a-zA-Z0-9_.-]+\\.(cls|mod)")
            ) ||
                path.matches(Regex("\\.layers/[a-z]+(?:_[0-9]{1,9})?/(textures|models)/[^/]+\\.(btx|mod|cls)")) ||
                (path.startsWith(".layers/") && path.contains("/textures/__db/") &&
                    runCatching { CustomTextureKey.decode(path.substringAfter("/textures/")) != null }.getOrDefault(false)) ||
                (path.startsWith(".layers/") && path.contains("/files/") &&
                    allowed(path.substringAfter("/files/")) && !
                    path.substringAfter("/files/").startsWith('.')) ||
                path.matches(Regex("")) ||
                path.matches(Regex("NEIZZIR/(GENRL/Bank_[0-9]+/)?sound_[0-9]+\\.(mp3|wav|ogg)", RegexOption.IGNORE_CASE))
        }
    }
}
