/*
 * Exports one texture entry of an archive on the IO dispatcher, then closes the progress dialog
 * and shows a toast with the save location or the error message. The export target is prepared
 * first, and together with the format it decides whether the entry is extracted straight into a
 * directory or built as a payload and written through the converter.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.widget.Toast

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveItem
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveRepository
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcExportFormat
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcTextureEntry
import com.norvavex.bronline.neizzir.fragments.custom.btx.BtxConverter
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BtxArchiveToolController.exportSingleEntryBlock(
    archive: BpcArchiveItem,
    dialog: LauncherDialogHelper.ProgressHandle,
    converter: BtxConverter,
    format: BpcExportFormat,
    repo: BpcArchiveRepository,
    entry: BpcTextureEntry,
) {
    try {
        val archiveName = archive.file.nameWithoutExtension
        val target = withContext(Dispatchers.IO) {
            converter.prepareArchiveExportTarget(archiveName)
        }

        withContext(Dispatchers.IO) {
            // Only the BTX format with a file-system target takes the direct extraction path; any
            // other combination, including BTX with a non-file-system target, goes through
            // buildEntryExport and writeArchiveExport.
            if (format == BpcExportFormat.BTX && target is BtxConverter.ArchiveExportTarget.FileSystem) {
                repo.extractEntryAsBtx(archive, entry, target.directory)
            } else {
                val payload = repo.buildEntryExport(archive, entry, format)
                converter.writeArchiveExport(
                    archiveName = archiveName,
                    relativePath = payload.relativePath,
                    bytes = payload.bytes,
                    mimeType = payload.mimeType,
                )
            }
        }
        // The dialog is dismissed on success, cancellation and failure alike, so the progress UI
        // does not outlive the export.
        dialog.dismiss()
        NeizzirToast.show(ctx, "Сохранено в ${converter.getArchiveExportHint(archiveName)}", Toast.LENGTH_LONG)
    } catch (e: CancellationException) {
        dialog.dismiss()
        // Cancellation is rethrown rather than shown as an error, so the calling coroutine still
        // stops.
        throw e
    } catch (e: Exception) {
        dialog.dismiss()
        NeizzirToast.show(ctx, "Ошибка экспорта: ${e.message}", Toast.LENGTH_LONG)
    }
}
