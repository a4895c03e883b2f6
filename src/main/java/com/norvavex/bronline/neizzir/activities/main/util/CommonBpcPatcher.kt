/*
 * Rewrites the resource archive common.bpc in the app's external files directory. It reads the
 * archive, undoing an XOR pass unless the file already starts with a zip signature. Entries with a
 * non-empty file at the same path under the external root are swapped for that file, and missing
 * winter map entries are added from a raw resource when requested. The result is encoded back into
 * the original form and copied over the archive. Before the scan, particle.cfg and colorcycle.dat
 * are rebuilt on disk at the paths the scan reads, and every intermediate copy lives in a cache
 * temp file.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import android.util.Log
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.fragments.handling.HandlingStock
import com.norvavex.bronline.neizzir.fragments.particle.ParticleRepository
import java.io.File
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod

object CommonBpcPatcher {

    private const val COMMON_BPC_NAME = "common.bpc"
    private const val TAG = "CommonBpcPatcher"
    /**
     * Size cap in bytes (512 KiB) for config files read into memory: a stock file outside 1..limit
     * fails a require, while a custom file outside it is treated as absent.
     */
    private const val ARCHIVE_ENTRY_LIMIT = 524_288L
    private val KEY: ByteArray =
        "".toByteArray(Charsets.US_ASCII)

    /**
     * Returns a status for the expected outcomes and throws on broken inputs, such as a missing
     * particle.cfg entry or a missing launch config. Config preparation runs before the
     * replacement scan so the rewritten files are picked up.
     */
    internal fun apply(
        context: Context,
        includeWinterMap: Boolean
    ): CommonBpcPatchResult {
        val externalRoot = context.getExternalFilesDir(null) ?: run {
            return CommonBpcPatchResult(CommonBpcPatchStatus.NO_EXTERNAL_DIR)
        }
        val archive = File(externalRoot, COMMON_BPC_NAME)
        if (!archive.isFile) {
            Log.w(TAG, "Archive not found: ${archive.absolutePath}")
            return CommonBpcPatchResult(CommonBpcPatchStatus.MISSING_ARCHIVE)
        }

        // Hold, in order, the decoded zip, the edited zip and the re-encoded bytes; the finally
        // block deletes all three.
        val decrypted = File.createTempFile("common_bpc_decrypted_", ".zip", context.cacheDir)
        val patched = File.createTempFile("common_bpc_patched_", ".zip", context.cacheDir)
        val encrypted = File.createTempFile("common_bpc_encrypted_", "", context.cacheDir)
        var backup: File? = null
        try {
            // The archive is either a plain zip or XOR-obfuscated with KEY.
            val originalIsPlainZip = archive.inputStream().use { input ->
                val header = ByteArray(4)
                // A single read returning fewer than four bytes counts as not plain, so the XOR
                // path is taken. PK 3 4 is a local file header and PK 5 6 an
                // end-of-central-directory record, as in an empty zip.
                val bytesRead = input.read(header)
                bytesRead == 4 &&
                    header[0] == 'P'.code.toByte() &&
                    header[1] == 'K'.code.toByte() &&
                    ((header[2] == 3.toByte() && header[3] == 4.toByte()) ||
                        (header[2] == 5.toByte() && header[3] == 6.toByte()))
            }
            if (originalIsPlainZip) {
                archive.copyTo(decrypted, overwrite = true)
            } else {
                xorFile(archive, decrypted)
            }

            val source = ZipFile(decrypted)
            if (!source.isValidZipFile) {
                Log.e(TAG, "Decrypted archive is not a valid zip: ${archive.absolutePath}")
                return CommonBpcPatchResult(CommonBpcPatchStatus.INVALID_ARCHIVE)
            }
            prepareParticleConfig(context, externalRoot, source)
            prepareColorcycle(context, externalRoot, source)

            // Keys of every file entry present, as produced by ResourceMountPolicy.key, used to
            // decide which launch configs and winter maps must be added.
            val existing = source.fileHeaders
                .asSequence()
                .filterNot { it.isDirectory }
                .mapNotNull { normalizeEntryName(it.fileName) }
                .map(ResourceMountPolicy::key)
                .toSet()
            val missingWinterMaps = if (includeWinterMap) {
                WinterSeason.missingMapEntries(existing)
            } else {
                emptyList()
            }
            // Launch configs absent from the archive become new entries and must exist as
            // non-empty files, otherwise require throws IllegalArgumentException.
            val replacements = findReplacements(source, externalRoot, archive) +
                (launchConfigs - existing).map { name ->
                    val file = CustomResourceStore.child(externalRoot, name)
                    require(file.isFile && file.length() > 0L) { "Не найден $name" }
                    Replacement(name, file)
                }

            if (replacements.isEmpty() && missingWinterMaps.isEmpty()) {
                return CommonBpcPatchResult(
                    status = CommonBpcPatchStatus.NO_MATCHES,
                    scannedEntries = source.fileHeaders.count { !it.isDirectory }
                )
            }

            // Editing a copy of the decoded zip keeps every untouched entry byte-for-byte and
            // leaves the decoded file available for the scanned-entry count.
            decrypted.copyTo(patched, overwrite = true)
            val output = ZipFile(patched)
            replacements.forEach { replacement ->
                output.fileHeaders.firstOrNull { it.fileName == replacement.entryName }?.let { existingEntry ->
                    output.removeFile(existingEntry)
                }
                output.addFile(replacement.sourceFile, zipParameters(replacement.entryName))
                Log.d(TAG, "Replaced ${replacement.entryName} from ${replacement.sourceFile.absolutePath}")
            }
            if (missingWinterMaps.isNotEmpty()) {
                // Only the needed keys are read from the bundled stock archive; a map missing
                // there makes requireNotNull throw.
                val stockMaps = context.resources.openRawResource(R.raw.common).use { input ->
                    HandlingStock.readEntries(
                        input,
                        missingWinterMaps.map(ResourceMountPolicy::key).toSet()
                    )
                }
                missingWinterMaps.forEach { name ->
                    val bytes = requireNotNull(stockMaps[ResourceMountPolicy.key(name)]) {
                        "$name в штатном common.bpc"
                    }
                    bytes.inputStream().use { output.addStream(it, zipParameters(name)) }
                }
            }
            // The output uses the same form that was detected on input, so a plain zip stays
            // plain.
            if (originalIsPlainZip) {
                patched.copyTo(encrypted, overwrite = true)
            } else {
                xorFile(patched, encrypted)
            }

            // Backup is taken just before the overwrite; if that copy fails, a restore is
            // attempted, its own failure is swallowed, and the original error is rethrown.
            backup = File.createTempFile("common_bpc_backup_", "", context.cacheDir)
            archive.copyTo(backup, overwrite = true)

            try {
                encrypted.copyTo(archive, overwrite = true)
            } catch (cause: Throwable) {
                runCatching { backup.copyTo(archive, overwrite = true) }
                throw cause
            }

            Log.i(
                TAG,
                "Patch complete: replaced=${replacements.size}, addedWinterMaps=${missingWinterMaps.size}"
            )
            return CommonBpcPatchResult(
                status = CommonBpcPatchStatus.PATCHED,
                replacedFiles = replacements.size + missingWinterMaps.size,
                scannedEntries = source.fileHeaders.count { !it.isDirectory }
            )
        } finally {
            // Runs on every exit, including the early returns and thrown errors.
            decrypted.delete()
            patched.delete()
            encrypted.delete()
            backup?.delete()
        }
    }

    /**
     * Every written entry is deflated at normal level under the given name.
     */
    private fun zipParameters(entryName: String): ZipParameters =
        ZipParameters().apply {
            compressionMethod = CompressionMethod.DEFLATE
            compressionLevel = CompressionLevel.NORMAL
            isOverrideExistingFilesInZip = true
            fileNameInZip = entryName
        }

    /**
     * Merges the stock particle.cfg with the custom one and writes the result
     * into the external directory before launch.
     */
    private fun prepareParticleConfig(context: Context, root: File, zip: ZipFile) {
        // Lookup is case-insensitive on the normalized name; if the entry is absent, error throws
        // IllegalStateException and aborts the whole patch.
        val entry = zip.fileHeaders.firstOrNull {
            !it.isDirectory && normalizeEntryName(it.fileName).equals("data/particle.cfg", true)
        } ?: error("Нет data/particle.cfg в common.bpc")
        val entryName = requireNotNull(normalizeEntryName(entry.fileName))
        val target = File(root, entryName).canonicalFile
        // The canonical path must stay under the canonical root, so a symlink leading outside is
        // rejected.
        require(isInsideRoot(target, root.canonicalFile)) { "Неверный путь particle.cfg" }

        val stockFile = requireNotNull(SborksStockResources.prepare(context).file("data/particle.cfg"))
        require(stockFile.length() in 1..ARCHIVE_ENTRY_LIMIT)
        // A missing, empty or oversized custom file merges as empty input.
        val custom = if (target.isFile && target.length() in 1..ARCHIVE_ENTRY_LIMIT) target.readBytes()
            else ByteArray(0)
        val prepared = ParticleConfig.prepare(stockFile.readBytes(), custom)
        val text = ParticleRepository.layerForLaunch(context, prepared.text)
        val preparedBytes = text.toByteArray(Charsets.UTF_8)
        // Writes only when the result differs from the current bytes. The previous custom file is
        // backed up only if it was valid and no backup exists yet, so the first backup is kept.
        if (!custom.contentEquals(preparedBytes)) {
            if (target.isFile && target.length() in 1..ARCHIVE_ENTRY_LIMIT) {
                val backup = File(root.parentFile, "config/sborks-resources/particle-before-fix.cfg")
                if (!backup.exists()) SborksStockResources.copy(target, backup)
            }
            SborksStockResources.write(target, text)
            Log.i(TAG, "particle.cfg prepared: replacements=${prepared.replaced}, " +
                "stock=${prepared.baseline}, skipped=${prepared.skipped}")
        }
    }

    private fun prepareColorcycle(context: Context, root: File, zip: ZipFile) {
        val entry = zip.fileHeaders.firstOrNull {
            !it.isDirectory && normalizeEntryName(it.fileName).equals("data/colorcycle.dat", true)
        } ?: return
        val target = File(root, requireNotNull(normalizeEntryName(entry.fileName))).canonicalFile
        require(isInsideRoot(target, root.canonicalFile))
        // Unlike particle.cfg, a missing entry or missing stock copy skips this step silently.
        val stockFile = SborksStockResources.prepare(context).file("data/colorcycle.dat") ?: return
        require(stockFile.length() in 1..ARCHIVE_ENTRY_LIMIT)

        // A file named colorcyc.dat in the same directory, matched case-insensitively, counts as
        // an alternative custom source.
        val alias = target.parentFile?.listFiles()?.firstOrNull { it.isFile &&
            it.name.equals("colorcyc.dat", true) }
        val stockBytes = stockFile.readBytes()
        val targetBytes = target.takeIf { it.isFile && it.length() in 1..ARCHIVE_ENTRY_LIMIT }
            ?.readBytes()
        // Without an alias, the target is used; with an alias, the alias wins only when the target
        // is unusable or identical to stock. For example, target equal to stock plus an alias
        // present means the alias is used.
        val source = when {
            alias == null -> target
            targetBytes == null || targetBytes.contentEquals(stockBytes) -> alias
            else -> target
        }
        // May be null when the chosen file is missing, empty or over the cap, and
        // ColorcycleConfig.prepare receives that null.
        val sourceBytes = source.takeIf { it.isFile && it.length() in 1..ARCHIVE_ENTRY_LIMIT }
            ?.readBytes()
        val prepared = ColorcycleConfig.prepare(stockBytes, sourceBytes)
        // Always written, even when unchanged.
        SborksStockResources.write(target, prepared.text)
        if (alias != null) {
            val backup = File(root.parentFile, "config/sborks-resources/colorcyc-before-fix.dat")
            if (!backup.exists()) SborksStockResources.copy(alias, backup)
            // The alias is backed up once and then removed so it is not merged again; failure to
            // delete throws.
            require(alias.delete()) { "Не удалось убрать обработанный colorcyc.dat" }
        }
        Log.i(TAG, "colorcycle.dat prepared: replacements=${prepared.replaced}, " +
            "skipped=${prepared.skipped}")
    }

    /**
     * Pairs each file entry with a non-empty file at the same relative path under the external
     * root. Launch configs are looked up under their key instead.
     */
    private fun findReplacements(
        zip: ZipFile,
        externalRoot: File,
        archive: File
    ): List<Replacement> {
        val rootCanonical = externalRoot.canonicalFile
        val archiveCanonical = archive.canonicalFile

        return zip.fileHeaders
            .asSequence()
            .filterNot { it.isDirectory }
            .mapNotNull { entry ->
                val entryName = normalizeEntryName(entry.fileName) ?: return@mapNotNull null
                // An entry named like the archive itself is never replaced.
                if (entryName.equals(COMMON_BPC_NAME, ignoreCase = true)) return@mapNotNull null
                val aliasKey = ResourceMountPolicy.key(entryName)
                val sourceName = if (aliasKey in launchConfigs) aliasKey else entryName
                val sourceFile = File(rootCanonical, sourceName)
                if (!sourceFile.isFile || sourceFile.length() == 0L) {
                    return@mapNotNull null
                }

                val canonical = sourceFile.canonicalFile
                if (!isInsideRoot(canonical, rootCanonical)) {
                    return@mapNotNull null
                }
                // Guards against the archive being added into itself when the canonical paths
                // coincide.
                if (canonical == archiveCanonical) {
                    return@mapNotNull null
                }

                Replacement(entry.fileName, canonical)
            }
            .toList()
    }

    /**
     * Converts backslashes to slashes and strips leading slashes. It rejects names with a colon,
     * an empty segment, "." or "..". For example, "\data\x.cfg" becomes "data/x.cfg", while
     * "data//x" and "../x" give null.
     */
    internal fun normalizeEntryName(name: String?): String? {
        if (name.isNullOrBlank()) {
            return null
        }
        val normalized = name.replace('\\', '/').trimStart('/')
        if (normalized.isBlank()) return null
        if (normalized.contains(':')) return null
        val parts = normalized.split('/')
        if (parts.any { segment ->
                segment.isBlank() ||
                    segment == "." ||
                    segment == ".."
            }) return null
        return normalized
    }

    /**
     * Walks up the parent chain comparing paths with equals, so callers pass canonical files. A
     * file equal to the root counts as inside.
     */
    internal fun isInsideRoot(file: File, root: File): Boolean {
        var current: File? = file
        while (current != null) {
            if (current == root) {
                return true
            }
            current = current.parentFile
        }
        return false
    }

    /**
     * The key position comes from the absolute byte offset, not the position in the buffer, so
     * chunk boundaries do not shift the key. Since XOR is its own inverse, the same call both
     * decodes and encodes.
     */
    private fun xorFile(input: File, output: File, bufferSize: Int = 1024 * 1024) {
        val buffer = ByteArray(bufferSize)
        var offset = 0L
        input.inputStream().use { inputStream ->
            output.outputStream().use { outputStream ->
                while (true) {
                    val size = inputStream.read(buffer)
                    if (size == -1) break
                    for (index in 0 until size) {
                        val keyIndex = ((index + offset) % KEY.size).toInt()
                        buffer[index] = (buffer[index].toInt() xor KEY[keyIndex].toInt()).toByte()
                    }
                    outputStream.write(buffer, 0, size)
                    offset += size
                }
            }
        }
    }

    /**
     * entryName is the name written into the zip, and sourceFile supplies the bytes.
     */
    internal data class Replacement(
        val entryName: String,
        val sourceFile: File
    )

    /**
     * Paths that must always end up in the patched archive, taken from disk when absent. Matching
     * entries are also looked up under their key.
     */
    internal val launchConfigs = setOf(
        "data/config.dat",
        "data/texdb.dat",
        "data/weather.json"
    )

}
