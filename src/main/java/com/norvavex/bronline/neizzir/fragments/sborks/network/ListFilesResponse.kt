package com.norvavex.bronline.neizzir.fragments.sborks.network

import java.io.IOException

import okhttp3.Response

import org.json.JSONArray

/**
 * Парсится как JSON array. Если сервер отдаст что-то другое,
 * `JSONArray("...")` бросит исключение.
 */
internal class ListFilesResponse : suspend (Response) -> JSONArray {
    override suspend fun invoke(response: Response): JSONArray {
        val ct = response.header("Content-Type") ?: ""
        val body = response.body?.string().orEmpty()
        if (!ct.contains("application/json", ignoreCase = true)) throw IOException("Bad CT: $ct")
        // A JSON object instead of an array throws JSONException, and so does an empty body.
        return JSONArray(body)
    }
}
