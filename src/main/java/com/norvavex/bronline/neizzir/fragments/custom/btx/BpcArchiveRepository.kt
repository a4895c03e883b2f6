/*
 * Finds .bpc archives under the app's external "textures" folder and treats each one as a zip
 * through zip4j: it lists, reads, exports, extracts, replaces and adds the .btx entries inside.
 * Reads go through listTextureEntries and findFileHeader, which both match entry names
 * case-insensitively. Exports either pass the raw bytes through or convert them with
 * BtxPngConverter. Every write goes through mutateArchive, which copies the archive to a backup
 * first and copies it back if the edit throws. A PNG import needs an existing .btx entry as its
 * template.
 */
package com.norvavex.bronline.neizzir.fragments.custom.btx

import android.content.Context
import com.norvavex.bronline.neizzir.converter.BtxPngConverter
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.model.ZipParameters

/**
 * Holds only the Context, which is used to locate external-files folders; each method opens its
 * own ZipFile on the archive's file, so no zip state carries over between calls.
 */
class BpcArchiveRepository(private val context: Context) {

    fun scanArchives(): List<BpcArchiveItem> {
        // getExternalFilesDir returns null when shared storage is unavailable, and the scan then
        // yields an empty list.
        val root = context.getExternalFilesDir("textures") ?: return emptyList()
        if (!root.exists()) return emptyList()

        // Sorting uses !supported, and false sorts before true, so readable archives come first
        // and each group is ordered by lowercased path; a readable "z.bpc" therefore precedes an
        // unreadable "a.bpc".
        return root.walkTopDown()
            .filter { it.isFile && it.extension.equals("bpc", ignoreCase = true) }
            .map { file ->
                val relativePath = file.relativeTo(root).invariantSeparatorsPath
                // An archive zip4j cannot open still appears in the list, with textureCount 0 and
                // supported false, rather than aborting the scan.
                val info = runCatching { readArchiveInfo(file) }.getOrNull()
                BpcArchiveItem(
                    file = file,
                    relativePath = relativePath,
                    sizeBytes = file.length(),
                    lastModified = file.lastModified(),
                    textureCount = info?.textureCount ?: 0,
                    supported = info?.supported ?: false
                )
            }
            .sortedWith(
                compareBy<BpcArchiveItem> { !it.supported }
                    .thenBy { it.relativePath.lowercase(Locale.US) }
            )
            .toList()
    }

    /**
     * Keeps only non-directory entries ending in .btx, sorted by lowercased name. The first entry
     * in this order is the PNG template used by firstTemplateBytes. Errors from opening the zip
     * propagate to the caller.
     */
    fun listTextureEntries(archive: BpcArchiveItem): List<BpcTextureEntry> {
        val zipFile = ZipFile(archive.file)
        return zipFile.fileHeaders
            .filterNot { it.isDirectory }
            .filter { header ->
                header.fileName.endsWith(".btx", ignoreCase = true)
            }
            .sortedBy { it.fileName.lowercase(Locale.US) }
            .map { header ->
                val archivePath = header.fileName
                BpcTextureEntry(
                    archivePath = archivePath,
                    displayName = archivePath.substringAfterLast('/', archivePath),
                    sizeBytes = header.uncompressedSize
                )
            }
    }

    fun hasAnyTextureEntries(archive: BpcArchiveItem): Boolean {
        // Turns any failure, such as an unreadable zip, into false.
        return runCatching { listTextureEntries(archive).isNotEmpty() }.getOrDefault(false)
    }

    fun readEntryBytes(archive: BpcArchiveItem, entryPath: String): ByteArray {
        val zipFile = ZipFile(archive.file)
        // Throws ZipException when no entry matches, ignoring case.
        val header = findFileHeader(zipFile, entryPath)
        return zipFile.getInputStream(header).use { it.readBytes() }
    }

    fun buildEntryExport(
        archive: BpcArchiveItem,
        entry: BpcTextureEntry,
        format: BpcExportFormat
    ): BpcExportPayload {
        val bytes = readEntryBytes(archive, entry.archivePath)
        return when (format) {
            BpcExportFormat.BTX -> BpcExportPayload(
                relativePath = entry.archivePath,
                bytes = bytes,
                mimeType = "application/octet-stream"
            )

            BpcExportFormat.PNG -> BpcExportPayload(
                relativePath = entry.archivePath.substringBeforeLast('.', entry.archivePath) + ".png",
                bytes = BtxPngConverter.btxToPng(bytes),
                mimeType = "image/png"
            )
        }
    }

    fun buildBulkExport(
        archive: BpcArchiveItem,
        format: BpcExportFormat
    ): List<BpcExportPayload> {
        // Holds every payload in memory at once; exportAll hands them out one by one instead. In
        // both, the first failing entry throws and stops the run.
        return listTextureEntries(archive).map { entry ->
            buildEntryExport(archive, entry, format)
        }
    }

    fun exportAll(
        archive: BpcArchiveItem,
        format: BpcExportFormat,
        onEntry: (BpcTextureEntry, BpcExportPayload) -> Unit
    ): Int {
        val entries = listTextureEntries(archive)
        entries.forEach { entry ->
            onEntry(entry, buildEntryExport(archive, entry, format))
        }
        return entries.size
    }

    fun extractEntryAsBtx(
        archive: BpcArchiveItem,
        entry: BpcTextureEntry,
        targetDirectory: File
    ) {
        // Creates the folder only if it is missing; the writability check below still runs when
        // the folder already existed.
        if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
            throw IllegalStateException("Не удалось создать папку экспорта: ${targetDirectory.absolutePath}")
        }

        if (!targetDirectory.isDirectory || !targetDirectory.canWrite()) {
            throw IllegalStateException("Нет доступа к папке экспорта: ${targetDirectory.absolutePath}")
        }

        val zipFile = ZipFile(archive.file)
        val header = findFileHeader(zipFile, entry.archivePath)
        // Archive paths always use '/', so they are converted to the platform separator before
        // joining.
        val targetFile = File(targetDirectory, entry.archivePath.replace('/', File.separatorChar))
        val baseCanonicalPath = targetDirectory.canonicalPath
        val targetCanonicalPath = targetFile.canonicalPath
        // The target must resolve strictly inside targetDirectory; an entry such as "../x.btx"
        // canonicalizes outside it and is rejected before anything is written.
        if (!targetCanonicalPath.startsWith(baseCanonicalPath + File.separator)) {
            throw IllegalStateException("Недопустимый путь файла в архиве: ${entry.archivePath}")
        }
        targetFile.parentFile?.let { parent ->
            if (!parent.exists() && !parent.mkdirs()) {
                throw IllegalStateException("Не удалось создать папку: ${parent.absolutePath}")
            }
        }
        // An existing file is removed first, so extraction always writes a fresh copy.
        if (targetFile.exists() && !targetFile.delete()) {
            throw IllegalStateException("Не удалось перезаписать файл: ${targetFile.absolutePath}")
        }

        // Passing archivePath as the new name places the file under its archive subfolders inside
        // targetDirectory.
        zipFile.extractFile(header, targetDirectory.absolutePath, entry.archivePath)
    }

    fun replaceEntry(
        archive: BpcArchiveItem,
        entryPath: String,
        sourceName: String,
        sourceBytes: ByteArray
    ) {
        // Reading the current entry throws before any backup is made if entryPath is absent; its
        // bytes serve as the template when the source is a PNG.
        val templateBytes = readEntryBytes(archive, entryPath)
        val archiveBytes = buildArchiveBtxPayload(
            sourceName = sourceName,
            sourceBytes = sourceBytes,
            templateBytes = templateBytes
        )

        mutateArchive(archive) { zipFile ->
            replaceZipEntry(zipFile, entryPath, archiveBytes)
        }
    }

    fun addEntry(
        archive: BpcArchiveItem,
        targetEntryPath: String,
        sourceName: String,
        sourceBytes: ByteArray,
        overwrite: Boolean
    ) {
        // Validation runs before the archive is opened.
        validateEntryPath(targetEntryPath)?.let { error ->
            throw IllegalArgumentException(error)
        }

        val zipFile = ZipFile(archive.file)
        // Names are compared ignoring case, so "A.btx" collides with "a.btx"; with overwrite the
        // old header is removed and the new entry takes the targetEntryPath spelling.
        val existingHeader = zipFile.fileHeaders.firstOrNull { it.fileName.equals(targetEntryPath, ignoreCase = true) }
        if (existingHeader != null && !overwrite) {
            throw IllegalStateException("Entry already exists: $targetEntryPath")
        }

        // Only PNG sources need a template; .btx bytes are stored as given.
        val templateBytes = if (
            sourceName.endsWith(".png", ignoreCase = true) ||
            sourceName.endsWith(".pngg", ignoreCase = true)
        ) {
            firstTemplateBytes(archive)
                ?: throw IllegalStateException("Archive does not contain BTX template for PNG import.")
        } else {
            null
        }

        val archiveBytes = buildArchiveBtxPayload(
            sourceName = sourceName,
            sourceBytes = sourceBytes,
            templateBytes = templateBytes
        )

        mutateArchive(archive) { mutableZip ->
            if (existingHeader != null) {
                mutableZip.removeFile(existingHeader)
            }
            addZipEntry(mutableZip, targetEntryPath, archiveBytes)
        }
    }

    fun canAddPng(archive: BpcArchiveItem): Boolean = firstTemplateBytes(archive) != null

    /**
     * Returns an error message, or null when the path is acceptable. Checks run in order, so
     * "/a.png" reports the extension error, not the leading slash. Any ".." substring fails,
     * including "a..b.btx".
     */
    fun validateEntryPath(input: String): String? {
        val normalized = input.trim().replace('\\', '/')
        return when {
            normalized.isEmpty() -> "Entry path is empty."
            !normalized.endsWith(".btx", ignoreCase = true) ->
                "Entry path must end with .btx"
            normalized.startsWith("/") -> "Entry path must not start with /"
            normalized.contains("..") -> "Entry path must not contain .."
            else -> null
        }
    }

    fun backupFileFor(archive: BpcArchiveItem): File {
        // E.g. "a.bpc" maps to BPC_BACKUPS/a.bpc.bak, which each mutation overwrites.
        val backupRoot = File(context.getExternalFilesDir("NEIZZIR"), "BPC_BACKUPS")
        backupRoot.mkdirs()
        return File(backupRoot, archive.file.name + ".bak")
    }

    private fun readArchiveInfo(file: File): ArchiveInfo {
        val zipFile = ZipFile(file)
        val textureCount = zipFile.fileHeaders.count { header ->
            !header.isDirectory && header.fileName.endsWith(".btx", ignoreCase = true)
        }
        // supported is true whenever the headers can be read; failures surface as exceptions to
        // the runCatching in scanArchives.
        return ArchiveInfo(textureCount = textureCount, supported = true)
    }

    private fun firstTemplateBytes(archive: BpcArchiveItem): ByteArray? {
        val firstTexture = listTextureEntries(archive).firstOrNull() ?: return null
        return readEntryBytes(archive, firstTexture.archivePath)
    }

    private fun buildArchiveBtxPayload(
        sourceName: String,
        sourceBytes: ByteArray,
        templateBytes: ByteArray?
    ): ByteArray {
        // Chooses the conversion by the source file's extension, ignoring case; any other
        // extension is rejected.
        return when {
            sourceName.endsWith(".btx", ignoreCase = true) -> sourceBytes
            sourceName.endsWith(".png", ignoreCase = true) ||
                sourceName.endsWith(".pngg", ignoreCase = true) -> {
                BtxPngConverter.pngToBtx(sourceBytes, templateBytes)
            }
            else -> throw IllegalArgumentException("Unsupported import format: $sourceName")
        }
    }

    private fun mutateArchive(
        archive: BpcArchiveItem,
        action: (ZipFile) -> Unit
    ) {
        val backupFile = backupFileFor(archive)
        archive.file.parentFile?.mkdirs()
        backupFile.parentFile?.mkdirs()
        // The backup is taken before the zip is opened for writing, so it reflects the archive
        // state prior to this edit.
        archive.file.copyTo(backupFile, overwrite = true)

        runCatching {
            ZipFile(archive.file).also(action)
        }.getOrElse { throwable ->
            runCatching { backupFile.copyTo(archive.file, overwrite = true) }
            throw throwable
        }
    }

    private fun replaceZipEntry(zipFile: ZipFile, entryPath: String, bytes: ByteArray) {
        val header = findFileHeader(zipFile, entryPath)
        // Removes the old entry, then adds the new bytes under the same path.
        zipFile.removeFile(header)
        addZipEntry(zipFile, entryPath, bytes)
    }

    private fun addZipEntry(zipFile: ZipFile, entryPath: String, bytes: ByteArray) {
        // Only the entry name is set; all other zip parameters stay at zip4j defaults.
        val parameters = ZipParameters().apply {
            fileNameInZip = entryPath
        }
        ByteArrayInputStream(bytes).use { inputStream ->
            zipFile.addStream(inputStream, parameters)
        }
    }

    private fun findFileHeader(zipFile: ZipFile, entryPath: String): FileHeader {
        // Returns the first header whose name matches, ignoring case.
        return zipFile.fileHeaders.firstOrNull { header ->
            header.fileName.equals(entryPath, ignoreCase = true)
        } ?: throw ZipException("Entry not found in archive: $entryPath")
    }

    /**
     * Per-archive summary that scanArchives copies into each BpcArchiveItem.
     */
    private data class ArchiveInfo(
        val textureCount: Int,
        val supported: Boolean
    )
}
