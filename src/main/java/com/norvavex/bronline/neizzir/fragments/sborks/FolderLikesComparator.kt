/*
 * Sorts folders with isNew first, then by likeCount from highest to lowest.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import com.norvavex.bronline.neizzir.fragments.sborks.model.FolderData

internal val FolderLikesComparator: (FolderData, FolderData) -> Int = { a, b ->
    when {
        a.isNew != b.isNew -> if (a.isNew) -1 else 1
        else -> b.likeCount.compareTo(a.likeCount)
    }
}
