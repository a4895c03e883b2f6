/*
 * Sends a key, folder and channel to the server's check_subscription endpoint as JSON on the IO
 * dispatcher, through SborksApi.withApiMirrors. It returns the parsed response body unchanged for
 * the caller to read.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Проверяет подписку на стороне сервера (/check_subscription) и возвращает ответ как [JSONObject].
 */
suspend fun checkSubscription(keyValue: String, folderName: String, channelId: String): JSONObject {
    return withContext(Dispatchers.IO) {
        val json = JSONObject()
            .put("key_value", keyValue)
            .put("folder_name", folderName)
            .put("channel_id", channelId)
            .toString()
        val body = json.toRequestBody("application/json".toMediaType())
        // A missing body becomes an empty string, which JSONObject rejects with a JSONException.
        SborksApi.withApiMirrors(
            build = { base -> Request.Builder().url("$base/check_subscription").post(body).build() },
            handle = { resp -> JSONObject(resp.body?.string().orEmpty()) }
        )
    }
}
