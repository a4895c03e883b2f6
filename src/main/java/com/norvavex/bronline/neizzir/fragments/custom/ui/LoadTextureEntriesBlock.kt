/*
 * Returns the texture entries of the given archive, delegating entirely to the repository.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveItem
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveRepository
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcTextureEntry

private suspend fun BtxArchiveToolController.loadTextureEntriesBlock(
    repo: BpcArchiveRepository,
    currentArchive: BpcArchiveItem,
): List<BpcTextureEntry> {
    // No dispatcher switch happens here, so this runs on the caller's context.
    return repo.listTextureEntries(currentArchive)
}
