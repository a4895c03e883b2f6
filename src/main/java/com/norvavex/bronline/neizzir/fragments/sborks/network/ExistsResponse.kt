/*
 * Reads the `exists` flag from the check_new_folder reply and throws IOException when Content-Type
 * lacks application/json.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import java.io.IOException

import okhttp3.Response

import org.json.JSONObject

/**
 * Парсит `check_new_folder` и возвращает поле `exists`.
 */
internal class ExistsResponse : suspend (Response) -> Boolean {
    override suspend fun invoke(response: Response): Boolean {
        val ct = response.header("Content-Type") ?: ""
        val body = response.body?.string().orEmpty()
        if (!ct.contains("application/json", ignoreCase = true)) throw IOException("Bad CT: $ct")
        // A missing field yields false, so isNewFolder stops after this first request.
        return JSONObject(body).optBoolean("exists", false)
    }
}
