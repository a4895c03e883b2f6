/*
 * Exposes a top-level function that passes the given context to FileUtils.deleteSborks2.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import android.content.Context
import com.norvavex.bronline.neizzir.fragments.sborks.util.FileUtils

fun clearSborksCache(appContext: Context) {
    FileUtils.deleteSborks2(appContext)
}
