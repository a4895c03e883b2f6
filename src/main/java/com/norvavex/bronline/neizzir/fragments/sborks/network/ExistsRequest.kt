package com.norvavex.bronline.neizzir.fragments.sborks.network

import okhttp3.Request

/**
 * GET /check_new_folder?folder_name=...
 *
 * Проверяет существование папки на сервере. Только если папка есть,
 * следом запрашивается [CreationDateRequest].
 */
internal class ExistsRequest(private val folderName: String) : (String) -> Request {
    /**
     * The folder name travels as the folder_name query parameter, as in CreationDateRequest.
     */
    override fun invoke(base: String): Request =
        Request.Builder()
            .url(SborksApi.apiUrl(base, "check_new_folder", queryParams = mapOf("folder_name" to folderName)))
            .build()
}
