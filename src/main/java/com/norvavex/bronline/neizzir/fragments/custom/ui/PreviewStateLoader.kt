/*
 * Builds a preview state for one texture entry by handing the preview repository a deferred byte
 * reader. The archive bytes are read only if loadPreview invokes that reader, so the preview
 * repository decides whether the read happens.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveItem
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveRepository
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcPreviewRepository
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcTextureEntry
import com.norvavex.bronline.neizzir.fragments.custom.btx.PreviewState

private class PreviewStateLoader(
  private val previewRepo: BpcPreviewRepository,
  private val archive: BpcArchiveItem,
  private val entry: BpcTextureEntry,
  private val repo: BpcArchiveRepository,
) {
  fun run(): PreviewState {
    val loader = PreviewBytesReader(repo, archive, entry)
    return previewRepo.loadPreview(archive, entry, loader)
  }
}
