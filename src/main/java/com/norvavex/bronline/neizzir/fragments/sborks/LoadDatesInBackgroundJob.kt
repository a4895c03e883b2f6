/*
 * Fills the fragment's created-date cache from a snapshot of folders, using the dates already
 * known, and refreshes the list if the new dates can change its order.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import com.norvavex.bronline.neizzir.fragments.sborks.model.FolderData
import com.norvavex.bronline.neizzir.fragments.sborks.util.SborksNewestSupport
import java.util.Date

/**
 * Loads the missing createdDate values in the background.
 */
internal suspend fun loadDatesInBackgroundJob(
    fragment: NeizzirSborksFragment,
    foldersSnapshot: List<FolderData>,
    existingDates: Map<String, Date?>
) {
    // Each date is loaded through the fragment's own lookup, the same one the other date helpers
    // use.
    val loadedDates = SborksNewestSupport.loadMissingCreatedDates(
        folders = foldersSnapshot,
        existingDates = existingDates,
        loadDate = { folder -> fragment.getFolderCreatedDate(folder.folderName, folder.updateDate) },
    )
    // If nothing new was loaded, the cache write and the refilter are both skipped.
    if (loadedDates.isEmpty()) return

    fragment.createdDatesCache.putAll(loadedDates)

    // Only the newest sort depends on dates, so the refilter runs only then and is tagged with its
    // reason.
    if (fragment.currentSortType == SortType.NEWEST) {
        fragment.applyFilters(ListUpdateReason.BACKGROUND_DATES_READY)
    }
}
