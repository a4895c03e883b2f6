/*
 * Wraps the blocking repository call that writes sourceBytes into the archive at targetPath,
 * passing overwrite unchanged. It does no thread switching, so the caller chooses the dispatcher.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveItem
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveRepository

internal class ArchiveAddIoBlock(
  private val repo: BpcArchiveRepository,
  private val archive: BpcArchiveItem,
  private val targetPath: String,
  private val sourceName: String,
  private val sourceBytes: ByteArray,
  private val overwrite: Boolean,
) {
  fun run() {
    repo.addEntry(archive, targetPath, sourceName, sourceBytes, overwrite)
  }
}
