/*
 * Caches one folder's created date while holding a semaphore permit, so that callers sharing the
 * semaphore cap how many lookups run at once.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import com.norvavex.bronline.neizzir.fragments.sborks.model.FolderData
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun loadLegacyFolderDate(
    semaphore: Semaphore,
    fragment: NeizzirSborksFragment,
    folderData: FolderData
): Unit = semaphore.withPermit {
    // A failure leaves this folder's cache entry untouched, and the permit is still released when
    // the block ends.
    try {
        val date = fragment.getFolderCreatedDate(folderData.folderName, folderData.updateDate)
        fragment.createdDatesCache[folderData.folderName] = date
    } catch (_: Exception) {
        // Ignore download/parse errors for legacy fallback.
    }
}
