/*
 * Adds a new texture entry to an archive off the main thread, then refreshes the UI. The write
 * runs on Dispatchers.IO through ArchiveAddIoBlock. Back on the caller's dispatcher, the archive's
 * previews are invalidated, the progress dialog closes, a toast names targetPath, and the
 * controller reopens the refreshed archive.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.widget.Toast
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveItem
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveRepository
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcPreviewRepository
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ArchiveAddCoroutine(
  private val previewRepo: BpcPreviewRepository,
  private val archive: BpcArchiveItem,
  private val dialog: LauncherDialogHelper.ProgressHandle,
  private val controller: BtxArchiveToolController,
  private val targetPath: String,
  private val repo: BpcArchiveRepository,
  private val sourceName: String,
  private val sourceBytes: ByteArray,
  private val overwrite: Boolean,
) {
  suspend fun run() {
    try {
      // Suspends until the write finishes. An exception from addEntry comes out here and skips
      // every success step below.
      withContext(Dispatchers.IO) {
        ArchiveAddIoBlock(repo, archive, targetPath, sourceName, sourceBytes, overwrite).run()
      }
      previewRepo.invalidateArchive(archive)
      dialog.dismiss()
      NeizzirToast.show(controller.ctx, "Текстура сохранена: $targetPath", Toast.LENGTH_LONG)
      controller.openBtxArchive(controller.refreshArchiveState(archive))
    } catch (ce: CancellationException) {
      dialog.dismiss(); throw ce
    } catch (e: Exception) {
      dialog.dismiss()
      NeizzirToast.show(controller.ctx, "Ошибка добавления: ${e.message}", Toast.LENGTH_LONG)
    }
  }
}
