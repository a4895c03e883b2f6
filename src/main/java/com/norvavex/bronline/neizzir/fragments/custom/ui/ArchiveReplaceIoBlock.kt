/*
 * Performs the blocking replace of one entry. The entry's archivePath chooses the target, and
 * sourceName and sourceBytes supply the new content. The caller runs it on Dispatchers.IO.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveItem
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveRepository
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcTextureEntry

internal class ArchiveReplaceIoBlock(
  private val repo: BpcArchiveRepository,
  private val archive: BpcArchiveItem,
  private val entry: BpcTextureEntry,
  private val sourceName: String,
  private val sourceBytes: ByteArray,
) {
  fun run() {
    repo.replaceEntry(archive, entry.archivePath, sourceName, sourceBytes)
  }
}
