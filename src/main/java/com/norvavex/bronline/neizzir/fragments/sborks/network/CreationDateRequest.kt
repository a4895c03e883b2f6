package com.norvavex.bronline.neizzir.fragments.sborks.network

import okhttp3.Request

/**
 * GET /get_new_folder_creation_date?folder_name=...
 *
 * Запрашивает дату создания папки, по которой проверяется её «свежесть».
 */
internal class CreationDateRequest(private val folderName: String) : (String) -> Request {
    /**
     * Built once per base URL, so each mirror gets the same folder_name query parameter.
     */
    override fun invoke(base: String): Request =
        Request.Builder()
            .url(SborksApi.apiUrl(base, "get_new_folder_creation_date", queryParams = mapOf("folder_name" to folderName)))
            .build()
}
