/*
 * Removes a like by POSTing the folder name and Android ID as JSON to a mirror's remove_like
 * endpoint through withApiMirrors, on the IO dispatcher.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun SborksApi.removeLike(folderName: String, androidId: String) {
    withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("folder_name", folderName)
            .put("android_id_like", androidId)
        // The body is built once, and each request that build creates for a mirror reuses it.
        val body = payload.toString().toRequestBody("application/json".toMediaType())
        // The call is marked mutating, and its handle ignores the response, so nothing is returned
        // to the caller.
        withApiMirrors(
            build = { base ->
                Request.Builder()
                    .url("$base/remove_like")
                    .post(body)
                    .build()
            },
            mutating = true,
            handle = { }
        )
    }
}
