/*
 * Caches PNG previews of archive texture entries under the app cache directory, in one folder per
 * archive. loadPreview returns the cached file when it exists. Otherwise it fetches the entry
 * bytes through the provider, converts them from BTX to PNG and writes the result. Any exception
 * becomes a Failed state. invalidateArchive removes the whole folder for one archive.
 */
package com.norvavex.bronline.neizzir.fragments.custom.btx

import android.content.Context
import com.norvavex.bronline.neizzir.converter.BtxPngConverter
import java.io.File
import java.security.MessageDigest

internal class BpcPreviewRepository(
    private val context: Context
) {
    fun loadPreview(
        archive: BpcArchiveItem,
        entry: BpcTextureEntry,
        entryBytesProvider: () -> ByteArray
    ): PreviewState = runCatching {
        val previewFile = previewFileFor(archive, entry)
        // Any existing file counts as a hit. A changed archive or entry gets a new file name from
        // the key, not an overwrite.
        if (!previewFile.exists()) {
            previewFile.parentFile?.mkdirs()
            previewFile.writeBytes(BtxPngConverter.btxToPng(entryBytesProvider()))
        }
        PreviewState.Ready(previewFile)
    }.getOrElse { error -> PreviewState.Failed(error.message ?: "preview decode failed") }

    fun invalidateArchive(archive: BpcArchiveItem) {
        // The folder is keyed by absolute path alone, so this removes the previews for every size
        // and modification time of that archive.
        previewDirForArchive(archive).deleteRecursively()
    }

    private fun previewFileFor(archive: BpcArchiveItem, entry: BpcTextureEntry): File {
        // The key changes whenever the archive or the entry changes, so stale previews are not reused.
        val entryKey = sha256(
            listOf(
                archive.file.absolutePath,
                archive.lastModified.toString(),
                archive.sizeBytes.toString(),
                entry.archivePath,
                entry.sizeBytes.toString()
            ).joinToString("|")
        )
        return File(previewDirForArchive(archive), "$entryKey.png")
    }

    private fun previewDirForArchive(archive: BpcArchiveItem): File {
        // Hashing the path gives a fixed 64-character hex folder name with no path separators.
        val archiveKey = sha256(archive.file.absolutePath)
        return File(context.cacheDir, "bpc_tool/previews/$archiveKey")
    }

    private fun sha256(value: String): String {
        // Each of the 32 digest bytes becomes two lowercase hex digits; a negative byte such as -1
        // formats as ff.
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
    }
}
