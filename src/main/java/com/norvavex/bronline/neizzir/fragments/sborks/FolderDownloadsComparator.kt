/*
 * Sorts folders with isNew first, then by downloadCount from highest to lowest.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import com.norvavex.bronline.neizzir.fragments.sborks.model.FolderData

internal val FolderDownloadsComparator: (FolderData, FolderData) -> Int = { a, b ->
    when {
        a.isNew != b.isNew -> if (a.isNew) -1 else 1
        else -> b.downloadCount.compareTo(a.downloadCount)
    }
}
