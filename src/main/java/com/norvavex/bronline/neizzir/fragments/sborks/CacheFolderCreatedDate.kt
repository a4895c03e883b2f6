/*
 * Looks up one folder's created date and stores it in the fragment's shared date cache, keyed by
 * folder name.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import com.norvavex.bronline.neizzir.fragments.sborks.model.FolderData

internal suspend fun cacheFolderCreatedDate(
    fragment: NeizzirSborksFragment,
    item: FolderData
) {
    val date = fragment.getFolderCreatedDate(
        folderName = item.folderName,
        serverUpdateDate = item.updateDate
    )
    // The date is stored even when it is null, so a null value also counts as a cached result.
    fragment.createdDatesCache[item.folderName] = date
}
