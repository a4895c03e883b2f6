/*
 * Fetches a build's download count: withApiMirrors builds a GET to get_download_count per base and
 * hands each response to the parsing lambda.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import java.io.IOException

import okhttp3.Request

import org.json.JSONObject

/**
 * Получить число скачиваний сборки [folderName].
 */
internal suspend fun downloadCountBody(folderName: String): Int =
    SborksApi.withApiMirrors(build = { base ->
        val apiUrl = SborksApi.apiUrl(base, "get_download_count", folderName)
        Request.Builder().url(apiUrl).build()
    }) { resp ->
        val bodyStr = resp.body?.string() ?: ""
        val ct = resp.header("Content-Type") ?: ""
        if (!ct.contains("application/json", ignoreCase = true)) {
            throw IOException("Bad CT: $ct")
        }
        val obj = JSONObject(bodyStr)
        // A missing download_count becomes -1, which, like any negative count, is rejected.
        val value = obj.optInt("download_count", -1)
        if (value < 0) throw IOException("Bad JSON: $bodyStr")
        value
    }
