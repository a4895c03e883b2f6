/*
 * Fetches the folder list with a GET to each mirror's root through withApiMirrors on the IO
 * dispatcher, and parses the response body as a JSON array.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

internal suspend fun SborksApi.listFolders(): JSONArray = withContext(Dispatchers.IO) {
    withApiMirrors(
        build = { base -> Request.Builder().url("$base/").build() },
        handle = { response ->
            val body = response.body?.string() ?: ""
            JSONArray(body)
        }
    )
}
