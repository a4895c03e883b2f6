/*
 * Defers reading one entry's raw bytes. Nothing is read at construction, and each invoke calls
 * readEntryBytes with entry.archivePath.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveItem
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveRepository
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcTextureEntry

internal class PreviewBytesReader(
  private val repo: BpcArchiveRepository,
  private val archive: BpcArchiveItem,
  private val entry: BpcTextureEntry,
) : () -> ByteArray {
  override fun invoke(): ByteArray =
    repo.readEntryBytes(archive, entry.archivePath)
}
