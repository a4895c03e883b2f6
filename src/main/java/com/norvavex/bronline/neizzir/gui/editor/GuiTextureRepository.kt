/*
 * Reads and rewrites HUD textures inside a ZIP-format BPC archive, limited to .btx entries under
 * Hud/Images/. Each zip operation opens a new ZipFile on the archive, so no zip state is kept
 * between calls. Previews decode an entry to PNG and cache it under a hash of the archive's
 * identity and the entry path. Replacement and recoloring build new BTX bytes, using the current
 * entry as the conversion template, and replaceEntryBytes then swaps them into the archive. Backup
 * and restore copy the whole archive file.
 */
package com.norvavex.bronline.neizzir.gui.editor

import android.content.Context
import android.graphics.Color
import com.norvavex.bronline.neizzir.converter.BtxPngConverter
import com.norvavex.bronline.neizzir.fragments.custom.util.PngTintUtil
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.model.ZipParameters

class GuiTextureRepository(
    private val archiveFile: File,
    private val cacheDir: File
) {

    /**
     * Keeps the archive under the app's external "textures" directory and previews under the
     * internal cache.
     */
    constructor(context: Context) : this(
        archiveFile = File(context.getExternalFilesDir("textures"), TEXTURE_BPC_NAME),
        cacheDir = File(context.cacheDir, "gui_editor/texture_previews")
    )

    fun file(): File = archiveFile

    fun exists(): Boolean {
        return archiveFile.isFile
    }

    /**
     * Throws if the archive is missing or is not a readable ZIP; listHudTextures calls this first.
     */
    fun validate() {
        if (!archiveFile.isFile) {
            throw IllegalStateException("Не найден $TEXTURE_BPC_NAME: ${archiveFile.absolutePath}")
        }
        val zipFile = ZipFile(archiveFile)
        if (!zipFile.isValidZipFile) {
            throw IllegalStateException("$TEXTURE_BPC_NAME поврежден или не является ZIP/BPC архивом.")
        }
    }

    /**
     * Returns only whitelisted entries, sorted by path with case ignored, so "hud/images/A.btx"
     * sorts beside "Hud/Images/a.btx".
     */
    fun listHudTextures(): List<GuiTextureEntry> {
        validate()
        val zipFile = ZipFile(archiveFile)
        return zipFile.fileHeaders
            .asSequence()
            .filter { !it.isDirectory }
            .filter { isAllowedHudTexturePath(it.fileName) }
            .sortedBy { it.fileName.lowercase(Locale.US) }
            .map {
                GuiTextureEntry(
                    archivePath = it.fileName,
                    displayName = it.fileName.substringAfterLast('/'),
                    sizeBytes = it.uncompressedSize
                )
            }
            .toList()
    }

    /**
     * Throws if the path is outside the whitelist or has no matching entry; reads the whole entry
     * into memory.
     */
    fun readEntryBytes(entryPath: String): ByteArray {
        validateEntryPath(entryPath)
        val zipFile = ZipFile(archiveFile)
        val header = findHeader(zipFile, entryPath)
        return zipFile.getInputStream(header).use(InputStream::readBytes)
    }

    fun previewFile(entry: GuiTextureEntry): File {
        // The archive path, modification time, size and entry path all go into the key, so any
        // change to the archive produces a new cache file name.
        val key = sha256("${archiveFile.absolutePath}|${archiveFile.lastModified()}|${archiveFile.length()}|${entry.archivePath}")
        val out = File(cacheDir, "$key.png")
        if (!out.exists()) {
            out.parentFile?.mkdirs()
            out.writeBytes(BtxPngConverter.btxToPng(readEntryBytes(entry.archivePath)))
        }
        return out
    }

    /**
     * Converts the source to BTX first, so a conversion failure leaves the archive untouched.
     */
    fun replaceEntry(entryPath: String, sourceName: String, sourceBytes: ByteArray) {
        val outputBytes = buildReplacementBytes(entryPath, sourceName, sourceBytes)
        replaceEntryBytes(entryPath, outputBytes)
    }

    fun replaceEntryBytes(entryPath: String, outputBytes: ByteArray) {
        validateEntryPath(entryPath)
        val zipFile = ZipFile(archiveFile)

        // findHeader throws before removeFile, so a missing entry leaves the archive unchanged.
        val existing = findHeader(zipFile, entryPath)
        zipFile.removeFile(existing)

        val params = ZipParameters().apply {
            // The new entry is stored under the caller's spelling of the path, which may differ in
            // case from the entry that was removed.
            fileNameInZip = entryPath
        }
        outputBytes.inputStream().use { zipFile.addStream(it, params) }
        invalidatePreview(entryPath)
    }

    fun buildReplacementBytes(entryPath: String, sourceName: String, sourceBytes: ByteArray): ByteArray {
        validateEntryPath(entryPath)
        return when {
            // BTX input is stored unchanged; PNG input is converted using the current entry as the
            // template.
            sourceName.endsWith(".btx", ignoreCase = true) -> sourceBytes
            sourceName.endsWith(".png", ignoreCase = true) || sourceName.endsWith(".pngg", ignoreCase = true) -> {
                val template = readEntryBytes(entryPath)
                BtxPngConverter.pngToBtx(sourceBytes, template)
            }
            else -> throw IllegalArgumentException("Неподдерживаемый формат текстуры: $sourceName")
        }
    }

    fun buildRecoloredBytes(entryPath: String, colorHex: String): ByteArray {
        validateEntryPath(entryPath)
        val original = readEntryBytes(entryPath)
        val sourcePng = BtxPngConverter.btxToPng(original)
        // Color.parseColor is given "#RRGGBB", so an alpha prefix in colorHex is dropped; the
        // original entry is again the BTX template.
        val tinted = PngTintUtil.tintPng(sourcePng, Color.parseColor(normalizeAndroidColor(colorHex)))
        return BtxPngConverter.pngToBtx(tinted, original)
    }

    fun backupTo(directory: File): File {
        if (!archiveFile.isFile) throw IllegalStateException("Не найден $TEXTURE_BPC_NAME для backup.")
        directory.mkdirs()
        val backup = File(directory, TEXTURE_BPC_NAME)
        archiveFile.copyTo(backup, overwrite = true)
        return backup
    }

    fun restoreFrom(backup: File) {
        // A missing backup is ignored without an error; after a copy the whole preview cache is
        // cleared because the archive contents have changed.
        if (!backup.isFile) return
        archiveFile.parentFile?.mkdirs()
        backup.copyTo(archiveFile, overwrite = true)
        cacheDir.deleteRecursively()
    }

    /**
     * Returns an empty string when the archive is absent.
     */
    fun sha256OrEmpty(): String {
        return if (archiveFile.isFile) GuiBpcRepository.sha256(archiveFile) else ""
    }

    private fun isAllowedHudTexturePath(path: String): Boolean {
        // Backslashes are normalized only for this check. For example, "Hud\Images\x.btx" passes,
        // and any path containing ".." fails.
        val normalized = path.replace('\\', '/')
        return normalized.startsWith("Hud/Images/") && normalized.endsWith(".btx", ignoreCase = true) && !normalized.contains("..")
    }

    private fun validateEntryPath(entryPath: String) {
        require(isAllowedHudTexturePath(entryPath)) { "Текстура вне HUD whitelist: $entryPath" }
    }

    private fun findHeader(zipFile: ZipFile, entryPath: String): FileHeader {
        // Matches names with case ignored and takes the first match.
        return zipFile.fileHeaders.firstOrNull { it.fileName.equals(entryPath, ignoreCase = true) }
            ?: throw ZipException("BTX entry не найден: $entryPath")
    }

    private fun invalidatePreview(entryPath: String) {
        if (!cacheDir.exists()) return
        val prefix = sha256("${archiveFile.absolutePath}|")
        cacheDir.listFiles()?.forEach { file ->
            if (file.name.startsWith(prefix) || file.name.contains(sha256(entryPath).take(8))) {
                file.delete()
            }
        }
    }

    private fun normalizeAndroidColor(color: String): String {
        val trimmed = color.trim()
        if (!trimmed.startsWith("#")) return trimmed
        // Converts nine-character "#AARRGGBB" to "#RRGGBB", e.g. "#80FF0000" becomes "#FF0000";
        // other strings pass through unchanged.
        return if (trimmed.length == 9) "#${trimmed.substring(3)}" else trimmed
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Produces 64 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val TEXTURE_BPC_NAME = "gui_textures.astc.bpc"
    }
}
