/*
 * Builds the folder-list GET as a stateless singleton, joining base and path by plain
 * concatenation.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import okhttp3.Request

/**
 * GET /list_folders
 *
 * Запрашивает список папок.
 */
internal object ListFoldersRequest : (String) -> Request {
    override fun invoke(base: String): Request =
        Request.Builder().url("$base/list_folders").build()
}
