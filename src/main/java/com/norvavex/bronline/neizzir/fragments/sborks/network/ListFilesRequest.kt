/*
 * Builds a GET for a folder's file list, passing the folder name to apiUrl as a path segment
 * rather than a query parameter.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import okhttp3.Request

/**
 * GET /list_files_in_folder/{folder_name}
 *
 * Список файлов внутри выбранной папки.
 */
internal class ListFilesRequest(private val folderName: String) : (String) -> Request {
    override fun invoke(base: String): Request =
        Request.Builder()
            .url(SborksApi.apiUrl(base, "list_files_in_folder", folderName))
            .build()
}
