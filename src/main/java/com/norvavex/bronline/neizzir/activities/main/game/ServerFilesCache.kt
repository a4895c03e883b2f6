/*
 * Keeps a verified local cache of server files under a root folder and builds launch outputs from
 * it. prepare() reuses cached files whose size and SHA-1 match and downloads the rest into a
 * staging folder. It rebuilds the two zip archives and the .tmb copy only when their inputs
 * changed, writes a state JSON, and publishes everything through a ServerFileTransaction.
 * install() copies the recorded outputs into a target folder through a second transaction. Both
 * run under one shared Mutex, and each first recovers any interrupted transaction.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Runs prepare and then install, reporting a false result with a null exception and a thrown
 * exception with that exception; install still runs when prepare failed.
 */
suspend fun prepareServerFilesForLaunch(
    prepare: suspend () -> Boolean,
    install: suspend () -> Boolean,
    onFailure: (String, Exception?) -> Unit,
) {
    listOf("prepare" to prepare, "install" to install).forEach { (phase, block) ->
        try {
            if (!block()) onFailure(phase, null)
        } catch (e: CancellationException) {
            // On the JVM, coroutine cancellation uses this exception type, so cancellation is
            // passed on instead of being reported as a phase failure.
            throw e
        } catch (e: Exception) {
            onFailure(phase, e)
        }
    }
}

class ServerFilesCache(
    root: File,
    private val afterCacheReplace: (Int) -> Unit = {},
    private val afterInstallReplace: (Int) -> Unit = {}
) {

    // Using the canonical root keeps the symlink checks in sourceFiles from failing because of
    // links in the root's own path.
    private val root = root.canonicalFile
    // Staging lives inside the root but is never a managed path, so a publish never writes it.
    private val staging = File(this.root, ".server-files-prepare")

    // Paths managed by the cache update transaction
    private val transaction
        get() = ServerFileTransaction(
            root,
            ".server-files-update",
            { path -> path == STATE || path in ServerFilesManifest.outputs || path.startsWith("NEIZZIR/") },
            afterCacheReplace
        )

    suspend fun prepare(
        manifest: List<ServerFileEntry>,
        download: suspend (ServerFileEntry, File) -> Boolean,
        progress: (DownloadProgress) -> Unit = {}
    ) = mutex.withLock {
        val entries = ServerFilesManifest.select(manifest)
        root.ensureDirectory()
        // Finishes or drops any interrupted publish before the state is read, then clears staging
        // left over from an earlier run.
        transaction.recover()
        staging.removeTree()
        staging.ensureDirectory()

        try {
        progress(DownloadProgress("Проверка локальных файлов...", 0, 0, 0, 0))
        val previous = readState()
        val sources = entries.associate {
            // Strips the serverdm/ prefix, so serverdm/data/peds.ide is cached at
            // root/data/peds.ide.
            it.path to root.serverFileUnder(it.path.removePrefix("serverdm/"))
        }.toMutableMap()
        // An entry counts as missing when its cached file is absent or differs in size or SHA-1.
        val missing = entries.filterNot { valid(requireNotNull(sources[it.path]), it) }
        val totalBytes = missing.sumOf { it.size }
        var downloadedBytes = 0L
        val changed = mutableMapOf<String, File>()

        missing.forEachIndexed { index, entry ->
            val relative = entry.path.removePrefix("serverdm/")
            // Downloads go into staging/sources rather than the root, so a failed run leaves the
            // cache as it was.
            val output = staging.serverFileUnder("sources/$relative").also {
                requireNotNull(it.parentFile).ensureDirectory()
            }
            progress(DownloadProgress(relative, index, missing.size, downloadedBytes, totalBytes))
            // Any failed or mismatching download aborts the whole prepare; the finally block still
            // clears staging.
            if (!(download(entry, output) && valid(output, entry))) {
                error("Failed to download or verify ${entry.path}")
            }
            // Points sources at the staged copy so the archives are built from the new data, and
            // queues the file for publish under its root-relative path.
            sources[entry.path] = output
            changed[relative] = output
            downloadedBytes += entry.size
            progress(DownloadProgress(relative, index + 1, missing.size, downloadedBytes, totalBytes))
        }

        progress(DownloadProgress("Подготовка архивов...", 0, 0, 0, 0))
        val outputs = mutableMapOf<String, File>()
        // peds.ide is published as an output unchanged, which is why readState requires the two
        // entries to match except for their path.
        val peds = requireNotNull(sources["serverdm/data/peds.ide"])
        outputs["data/peds.ide"] = peds

        listOf(
            "NEIZZIR/models/" to "NEIZZIR/DMNEIZZIR.bpc",
            "NEIZZIR/textures/" to "NEIZZIR/DMNEIZZIR.astc.zip"
        ).forEach { (directory, output) ->
            val prefix = "serverdm/$directory"
            val archiveSources = entries.filter { it.path.startsWith(prefix) }
            val baseline = previous?.sources?.filter { it.path.startsWith(prefix) }
            val existing = root.serverFileUnder(output)
            val previousOutput = previous?.outputs?.firstOrNull { it.path == output }
            // An archive is reused only when its ordered source entries equal those in the
            // previous state and the existing file still matches its recorded entry. For example,
            // one texture with a new SHA-1 makes the lists differ, so DMNEIZZIR.astc.zip is
            // rebuilt in staging.
            val current = if (archiveSources == baseline && previousOutput != null &&
                valid(existing, previousOutput)
            ) existing else staging.serverFileUnder("outputs/$output").also {
                buildArchive(it, prefix, archiveSources, sources)
            }.also { changed[output] = it }
            outputs[output] = current
        }

        val texture = requireNotNull(outputs["NEIZZIR/DMNEIZZIR.astc.zip"])
        val textureEntry = describe("NEIZZIR/DMNEIZZIR.astc.zip", texture)
        // The .tmb is a byte copy of the texture archive. It is reused when it already matches the
        // texture's size and hash; otherwise it is copied into staging.
        val tmb = root.serverFileUnder("NEIZZIR/DMNEIZZIR.astc.zip.tmb")
            .takeIf { valid(it, textureEntry) } ?: staging.serverFileUnder(
            "outputs/NEIZZIR/DMNEIZZIR.astc.zip.tmb"
        ).also {
            texture.copySynced(it)
        }.also { changed["NEIZZIR/DMNEIZZIR.astc.zip.tmb"] = it }
        outputs["NEIZZIR/DMNEIZZIR.astc.zip.tmb"] = tmb

        // Sorted by path to match readState, which sorts outputs the same way, so that the state
        // comparison does not depend on map order.
        val outputEntries = outputs.map { (path, file) ->
            describe(path, file)
        }.sortedBy { it.path }

        val nextState = State(entries, outputEntries)
        // Data class equality compares both lists element by element, so an unchanged run writes
        // no state file.
        if (nextState != previous) {
            val stateFile = File(staging, "state.json")
            stateFile.writeText(
                JSONObject().put("version", 1)
                    .put("sources", ServerFilesManifest.toJson(nextState.sources))
                    .put("outputs", ServerFilesManifest.toJson(nextState.outputs))
                    .toString()
            )
            changed[STATE] = stateFile
        }

        val needed = entries.map { it.path.removePrefix("serverdm/") }.toSet()
        // Cached model and texture files that the manifest no longer lists are deleted by the
        // publish, for example NEIZZIR/models/old.dff.
        val deleted = sourceFiles().map { it.relativeTo(root).invariantSeparatorsPath }
            .filterNot(needed::contains).toSet()
        // Publish rejects any path outside the managed set before it writes anything.
        transaction.publish(changed, deleted)
        removeEmptySourceDirectories()

        } finally {
            // Staging is removed after both success and failure.
            staging.removeTree()
        }
    }

    // Returns false when there is no usable state or any cached output fails verification;
    // otherwise it copies only the outputs that differ in the target.
    suspend fun install(file: File): Boolean = mutex.withLock {
        val installTransaction = ServerFileTransaction(
            file,
            ".server-files-install",
            { path -> path in ServerFilesManifest.outputs },
            afterInstallReplace
        )
        installTransaction.recover()
        // The cache transaction is recovered too, so the state that is read reflects a publish
        // that has fully finished.
        transaction.recover()
        val state = readState() ?: return@withLock false
        if (state.outputs.any { !valid(root.serverFileUnder(it.path), it) }) {
            return@withLock false
        }
        installTransaction.publish(
            state.outputs.filterNot { valid(file.serverFileUnder(it.path), it) }.associate {
                it.path to root.serverFileUnder(it.path)
            }
        )
        true
    }

    // Returns null when the saved state is missing or inconsistent
    private fun readState(): State? = try {
        // A missing file or malformed JSON throws here, and the catch turns that into null.
        val json = JSONObject(File(root, STATE).readText())
        require(json.getInt("version") == 1)
        val sources = ServerFilesManifest.select(
            ServerFilesManifest.readEntries(json.getJSONArray("sources"))
        )
        val outputs = ServerFilesManifest.readEntries(json.getJSONArray("outputs"))
            .sortedBy { it.path }
        // The state must hold exactly the manifest's output paths, with no extras and none
        // missing.
        require(
            outputs.size == ServerFilesManifest.outputs.size &&
                outputs.map(ServerFileEntry::path).toSet() == ServerFilesManifest.outputs
        )
        val source = sources.single { it.path == "serverdm/data/peds.ide" }
        require(outputs.single { it.path == "data/peds.ide" } == source.copy(
            path = "data/peds.ide"
        ))
        val texture = outputs.single { it.path == "NEIZZIR/DMNEIZZIR.astc.zip" }
        val tmb = outputs.single { it.path == "NEIZZIR/DMNEIZZIR.astc.zip.tmb" }
        // The .tmb entry must equal the texture entry apart from its path, because the .tmb is a
        // copy of it.
        require(tmb == texture.copy(path = "NEIZZIR/DMNEIZZIR.astc.zip.tmb"))
        State(sources, outputs)
    } catch (e: Exception) {
        null
    }

    private fun buildArchive(
        destination: File,
        prefix: String,
        entries: List<ServerFileEntry>,
        sources: Map<String, File>
    ) {
        requireNotNull(destination.parentFile).ensureDirectory()
        ZipOutputStream(destination.outputStream().buffered()).use { zip ->
            entries.forEach { entry ->
                zip.putNextEntry(ZipEntry(entry.path.removePrefix(prefix)).apply { time = 0 })
                requireNotNull(sources[entry.path]).inputStream().buffered().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        // Reopens the archive and checks that entry names and their order, sizes and SHA-1 digests
        // match the manifest entries.
        ZipFile(destination).use { zipFile ->
            check(
                zipFile.entries().asSequence().map(ZipEntry::getName).toList() ==
                    entries.map { it.path.removePrefix(prefix) }
            ) {
                "Archive membership mismatch"
            }
            entries.forEach { entry ->
                val zipEntry = requireNotNull(zipFile.getEntry(entry.path.removePrefix(prefix)))
                check(
                    zipEntry.size == entry.size &&
                        zipFile.getInputStream(zipEntry).use { it.sha1() } == entry.sha1
                ) {
                    "Archive checksum mismatch: ${entry.path}"
                }
            }
        }
    }

    private fun sourceFiles(): List<File> = buildList {
        listOf("NEIZZIR/models/", "NEIZZIR/textures/").forEach {
            fun visit(file: File) {
                // A symlink anywhere in the tree makes the absolute and canonical paths differ, so
                // the whole prepare aborts.
                require(file.canonicalFile == file.absoluteFile) {
                    "Symlink in server source cache"
                }
                // A missing folder is neither a directory nor an existing file, so it adds
                // nothing.
                if (file.isDirectory) requireNotNull(file.listFiles()).forEach(::visit) else if (file.exists()) add(file)
            }
            visit(File(root, it))
        }
    }

    private fun removeEmptySourceDirectories() {
        listOf("NEIZZIR/models/", "NEIZZIR/textures/").forEach {
            File(root, it).walkBottomUp()
                .filter(File::isDirectory)
                .forEach { directory ->
                    val items = directory.listFiles()
                    // The walk is bottom-up, so children are removed before their parent is
                    // checked. An unlistable directory is skipped, a non-empty one is kept, and an
                    // empty one must delete or the check throws.
                    check(items == null || items.isNotEmpty() || directory.delete())
                }
        }
    }

    private fun describe(path: String, file: File) = ServerFileEntry(
        path = path,
        size = file.length(),
        sha1 = file.inputStream().use { it.sha1() }
    )

    // Any I/O error counts as invalid rather than propagating.
    private fun valid(file: File, entry: ServerFileEntry): Boolean = try {
        file.isFile && file.length() == entry.size &&
            file.inputStream().use { it.sha1() }.equals(entry.sha1, ignoreCase = true)
    } catch (e: Exception) {
        false
    }

    private fun InputStream.sha1(): String {
        val digest = MessageDigest.getInstance("SHA-1")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        // Produces 40 lowercase hex characters, which is why valid() compares digests ignoring
        // case.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private data class State(
        val sources: List<ServerFileEntry>,
        val outputs: List<ServerFileEntry>
    )

    companion object {
        private const val STATE = ".server-files.json"
        /**
         * The mutex lives in the companion object, so prepare and install are serialized across
         * every instance.
         */
        private val mutex = Mutex()
        /**
         * The cache root is Custom/serverdm inside the parent of the external files folder.
         */
        fun rootFor(externalFilesDir: File) = File(requireNotNull(externalFilesDir.parentFile), "Custom/serverdm")
    }
}
