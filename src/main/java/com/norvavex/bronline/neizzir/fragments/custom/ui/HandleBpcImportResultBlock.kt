/*
 * Reads a picked file's bytes on the IO dispatcher and routes them by the kind of pending import.
 * A replace goes straight to performArchiveReplace for the stored entry. An add first asks for an
 * entry name and an overwrite choice, and performs the add inside that callback. Read and import
 * failures end in a toast, while cancellation is passed on.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.net.Uri
import android.widget.Toast

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.ui.BtxArchiveToolController.PendingArchiveImport

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun BtxArchiveToolController.handleBpcImportResultBlock(
    pending: PendingArchiveImport,
    displayName: String,
    uri: Uri,
) {
    try {
        val sourceBytes = withContext(Dispatchers.IO) {
            // The whole file is read into memory, and a null stream becomes an exception so it
            // reaches the toast below.
            ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IllegalArgumentException("Не удалось прочитать $displayName")
        }

        when (pending) {
            is PendingArchiveImport.Replace -> performArchiveReplace(
                archive = pending.archive,
                entry = pending.entry,
                displayName = displayName,
                sourceBytes = sourceBytes,
            )
            is PendingArchiveImport.Add -> promptArchiveEntryName(displayName) { targetPath, overwrite ->
                performArchiveAdd(
                    archive = pending.archive,
                    targetRelativePath = targetPath,
                    displayName = displayName,
                    sourceBytes = sourceBytes,
                    overwrite = overwrite,
                )
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        NeizzirToast.show(ctx, "Ошибка импорта: ${e.message}", Toast.LENGTH_LONG)
    }
}
