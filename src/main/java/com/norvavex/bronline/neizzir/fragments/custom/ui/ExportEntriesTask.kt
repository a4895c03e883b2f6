/*
 * Exports an archive's textures while a progress dialog is shown, then reports the result in a
 * toast. A non-empty list of entries is used as given. An empty list falls back to every texture
 * entry the repository lists for the archive. All file work runs on the IO dispatcher, and the
 * dialog is updated between entries. Every exit path dismisses the dialog.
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

internal suspend fun exportEntriesTask(
    entries: List<BpcTextureEntry>,
    dialog: LauncherDialogHelper.ProgressHandle,
    controller: BtxArchiveToolController,
    archive: BpcArchiveItem,
    clearSelectionOnSuccess: Boolean,
    converter: BtxConverter,
    repo: BpcArchiveRepository,
    format: BpcExportFormat,
) {
    try {
        val sourceEntries = if (entries.isNotEmpty()) entries else withContext(Dispatchers.IO) {
            repo.listTextureEntries(archive)
        }
        // This happens only when both the passed list and the repository listing are empty, so no
        // export target is prepared.
        if (sourceEntries.isEmpty()) {
            dialog.dismiss()
            NeizzirToast.show(controller.ctx, "В архиве нет текстур для экспорта", Toast.LENGTH_SHORT)
            return
        }
        val archiveName = archive.file.nameWithoutExtension
        val target = withContext(Dispatchers.IO) {
            converter.prepareArchiveExportTarget(archiveName)
        }
        dialog.setStatus("Обработка 0 / ${sourceEntries.size}")
        dialog.setMessage("Подготовка...")
        // Cancel is enabled only now. Cancelling the coroutine makes a later withContext throw
        // CancellationException, which the first catch below handles.
        dialog.setCancelEnabled(true)
        sourceEntries.forEachIndexed { index, entry ->
            withContext(Dispatchers.IO) {
                // Raw BTX files can only be extracted directly into a file-system target
                if (format == BpcExportFormat.BTX && target is BtxConverter.ArchiveExportTarget.FileSystem) {
                    repo.extractEntryAsBtx(archive, entry, target.directory)
                } else {
                    // Covers every other format, and also BTX when the target is not a file-system
                    // directory.
                    val payload = repo.buildEntryExport(archive, entry, format)
                    converter.writeArchiveExport(
                        archiveName,
                        payload.relativePath,
                        payload.bytes,
                        payload.mimeType,
                    )
                }
            }
            // The count is one-based. With 3 entries, the first finished entry shows 1 / 3.
            dialog.setProgress(index + 1, sourceEntries.size, entry.displayName)
        }
        dialog.dismiss()
        // The selection is cleared only after all entries succeed. Cancellation or an error leaves
        // it unchanged.
        if (clearSelectionOnSuccess) {
            controller.clearBtxSelection()
        }
        NeizzirToast.show(
            controller.ctx,
            "Экспортировано ${sourceEntries.size} файлов в ${converter.getArchiveExportHint(archiveName)}",
            Toast.LENGTH_LONG,
        )
    } catch (e: CancellationException) {
        dialog.dismiss()
        // The context is read from the fragment here, so no toast is shown if it is null.
        controller.fragment.context?.let { NeizzirToast.show(it, "Экспорт отменён", Toast.LENGTH_SHORT) }
    } catch (e: Exception) {
        // Any other failure stops the remaining entries, and files already written stay in place.
        dialog.dismiss()
        NeizzirToast.show(controller.ctx, "Ошибка экспорта: ${e.message}", Toast.LENGTH_LONG)
    }
}
