/*
 * Sends a like for a folder as a JSON POST through the API mirrors and ignores the reply.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import kotlinx.coroutines.CoroutineScope

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Кинуть лайк по папке.
 * Тело ответа сервера не разбирается.
 */
suspend fun CoroutineScope.like(folderName: String, androidId: String) {
    val json = JSONObject()
        .put("folder_name", folderName)
        .put("android_id_like", androidId)
        .toString()
    // The body is built once here and shared by every mirror attempt that LikeRequest makes.
    val body = json.toRequestBody("application/json".toMediaType())
    SborksApi.withApiMirrors(true, LikeRequest(body), LikeResponse())
}
