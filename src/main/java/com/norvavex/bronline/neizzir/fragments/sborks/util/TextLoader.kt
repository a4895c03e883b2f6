/*
 * Fetches text from a URL on the application scope and passes it to a callback after a prefix
 * line.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.util

import com.norvavex.bronline.neizzir.network.NetworkRuntime
import kotlinx.coroutines.launch
import okhttp3.Request

object TextLoader {
    fun loadTextFromServer(url: String, prefix: String, callback: (String) -> Unit) {
        NetworkRuntime.applicationScope.launch {
            try {
                val resp = NetworkRuntime.apiClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    // A missing body becomes empty, leaving the prefix and a newline.
                    response.body?.string().orEmpty()
                }
                callback("$prefix\n$resp")
            } catch (_: Exception) {
                // Any failure, including a non-success status, replaces the whole text with this
                // fixed message.
                callback("Описание не добавлено.")
            }
        }
    }
}
