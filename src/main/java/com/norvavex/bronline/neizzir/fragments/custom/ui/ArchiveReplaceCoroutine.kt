/*
 * Replaces an existing texture entry off the main thread, then refreshes the UI in the same order
 * as the add flow. The path comes from entry.archivePath, and no overwrite flag is passed.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.widget.Toast
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveItem
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveRepository
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcPreviewRepository
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcTextureEntry
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ArchiveReplaceCoroutine(
  private val previewRepo: BpcPreviewRepository,
  private val archive: BpcArchiveItem,
  private val dialog: LauncherDialogHelper.ProgressHandle,
  private val controller: BtxArchiveToolController,
  private val entry: BpcTextureEntry,
  private val repo: BpcArchiveRepository,
  private val sourceName: String,
  private val sourceBytes: ByteArray,
) {
  suspend fun run() {
    try {
      withContext(Dispatchers.IO) {
        ArchiveReplaceIoBlock(repo, archive, entry, sourceName, sourceBytes).run()
      }
      // Runs before the archive is reopened, so the preview repository has dropped its state for
      // this archive before the controller shows it again.
      previewRepo.invalidateArchive(archive)
      dialog.dismiss()
      NeizzirToast.show(controller.ctx, "Текстура обновлена: ${entry.archivePath}", Toast.LENGTH_LONG)
      controller.openBtxArchive(controller.refreshArchiveState(archive))
    } catch (ce: CancellationException) {
      dialog.dismiss(); throw ce
    } catch (e: Exception) {
      dialog.dismiss()
      NeizzirToast.show(controller.ctx, "Ошибка замены: ${e.message}", Toast.LENGTH_LONG)
    }
  }
}
