/*
 * Fetches a build's like count by POSTing a JSON body with folder_name to the get_likes endpoint
 * through SborksApi.withApiMirrors, then validating the reply's content type and like_count field.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Получить число лайков сборки [folderName].
 */
internal suspend fun likesCountBody(folderName: String): Int {
    // The body is built once and reused by each request the build lambda creates.
    val body = JSONObject()
        .put("folder_name", folderName)
        .toString()
        .toRequestBody("application/json".toMediaType())

    return SborksApi.withApiMirrors(build = { base ->
        val apiUrl = SborksApi.apiUrl(base, "get_likes")
        Request.Builder().url(apiUrl).post(body).build()
    }) { resp ->
        val bodyStr = resp.body?.string() ?: ""
        val ct = resp.header("Content-Type") ?: ""
        if (!ct.contains("application/json", ignoreCase = true)) {
            throw IOException("Bad CT: $ct")
        }
        val obj = JSONObject(bodyStr)
        // A missing like_count becomes -1 and is rejected.
        val value = obj.optInt("like_count", -1)
        if (value < 0) throw IOException("Bad JSON: $bodyStr")
        value
    }
}
