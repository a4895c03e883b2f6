package com.norvavex.bronline.neizzir.fragments.sborks.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * add_download: сообщает серверу о скачивании сборки, ответ не разбирается.
 */
suspend fun addDownload(folderName: String, androidId: String) {
    // Network I/O is kept off the caller's thread.
    withContext(Dispatchers.IO) {
        val json = JSONObject()
            .put("folder_name", folderName)
            .put("android_id", androidId)
            .toString()
        // Built once outside buildRequest, so every mirror attempt posts the same JSON.
        val body = json.toRequestBody("application/json".toMediaType())
        // The parse lambda ignores the response; only the request's outcome matters.
        SborksApi.withApiMirrors(
            // A server error may be retried on the other mirror, so this is not a one-mirror write.
            mutating = false,
            build = { base -> Request.Builder().url("$base/add_download").post(body).build() },
            handle = { }
        )
    }
}
