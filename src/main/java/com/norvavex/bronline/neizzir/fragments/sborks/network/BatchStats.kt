/*
 * Fetches downloads, likes and a video flag for many folders in one POST on the IO dispatcher.
 * Folder names go into a "folders" JSON array. SborksApi.withApiMirrors builds the request from
 * each base URL it tries and passes the response to the handler, whose map becomes the return
 * value. The handler throws an IOException for any non-JSON Content-Type before parsing.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import java.io.IOException
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * /batch_stats — статистика по всем сборкам одним запросом.
 *
 * Ответ мапится в [Triple] `folder → (downloads, likes, hasVideo)`.
 */
suspend fun batchStats(folders: List<String>): Map<String, Triple<Int, Int, Boolean>> {
    return withContext(Dispatchers.IO) {
        // An empty list returns an empty map without sending any request.
        if (folders.isEmpty()) return@withContext emptyMap()

        val jsonArr = JSONArray()
        folders.forEach { jsonArr.put(it) }
        val json = JSONObject().put("folders", jsonArr).toString()
        val body = json.toRequestBody("application/json".toMediaType())

        SborksApi.withApiMirrors(
            build = { base -> Request.Builder().url(SborksApi.apiUrl(base, "batch_stats")).post(body).build() },
            handle = { resp ->
                val ct = resp.header("Content-Type").orEmpty()
                val raw = resp.body?.string().orEmpty()
                if (!ct.contains("application/json", ignoreCase = true)) {
                    throw IOException("Bad CT: $ct")
                }
                val root = JSONObject(raw)
                val stats = root.optJSONObject("stats") ?: JSONObject()
                val out = HashMap<String, Triple<Int, Int, Boolean>>(stats.length())
                val it = stats.keys()
                while (it.hasNext()) {
                    val key = it.next()
                    // Entries whose value is not an object are skipped, and missing fields fall
                    // back to defaults: {"a":{"likes":3}} gives a → (0, 3, false).
                    val obj = stats.optJSONObject(key) ?: continue
                    out[key] = Triple(
                        obj.optInt("downloads", 0),
                        obj.optInt("likes", 0),
                        obj.optBoolean("has_video", false)
                    )
                }
                out
            }
        )
    }
}
