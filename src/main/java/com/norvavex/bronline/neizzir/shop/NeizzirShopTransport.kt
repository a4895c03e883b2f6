/*
 * Sends JSON requests to a shop service over OkHttp, trying a primary base URL and then a backup
 * one. `request` validates and builds the request, orders the endpoints from a shared deadline,
 * and calls `exchange` for each until one gives a usable answer. `exchange` turns the asynchronous
 * OkHttp call into a suspending one and maps timeouts, 408, 5xx, bad JSON and unexpected shapes to
 * IOException, so that the next endpoint is tried. Other HTTP errors come back as
 * ShopHttpException and are thrown without failover.
 */
package com.norvavex.bronline.neizzir.shop

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class NeizzirShopTransport(
    private val client: OkHttpClient,
    private val primary: HttpUrl,
    private val backup: HttpUrl,
    private val elapsedMillis: () -> Long,
) {
    /**
     * Deadline on the elapsedMillis clock: while the clock is below it, backup goes first; 0 means
     * no preference.
     */
    @Volatile
    private var useBackupUntil = 0L

    suspend fun request(
        method: String,
        path: String,
        body: JSONObject?,
        token: String,
    ): JSONObject {
        // An order POST needs a non-blank request_key string, otherwise IllegalArgumentException
        // is thrown before any network call.
        if (method == "POST" && path == "/orders") {
            require(!(body?.opt("request_key") as? String).isNullOrBlank()) {
                "Не удалось восстановить номер запроса."
            }
        }
        // Only POST gets a body; a null body becomes an empty JSON object, and the same body is
        // reused for each endpoint.
        val requestBody = when (method) {
            "POST" -> (body?.toString() ?: "{}").toRequestBody("application/json".toMediaType())
            else -> null
        }
        // Example: backup wins at clock 1000, so the deadline is 46000 and a request at 20000
        // tries backup first.
        val endpoints = if (elapsedMillis() < useBackupUntil) {
            listOf(backup, primary)
        } else {
            listOf(primary, backup)
        }
        for (endpoint in endpoints) {
            // Stops between attempts if the coroutine was cancelled.
            coroutineContext.ensureActive()
            // The leading slash is stripped so the path joins the base segments without an empty
            // segment.
            val url = endpoint.newBuilder()
                .addPathSegments(path.trimStart('/'))
                .build()
            val request = Request.Builder()
                .url(url)
                .method(method, requestBody)
                .also { builder ->
                    if (token.isNotEmpty()) builder.header("Authorization", "Bearer $token")
                    builder.header("Accept", "application/json")
                }
                .build()
            val exchange = try {
                exchange(request, path)
            } catch (e: IOException) {
                // An IOException marks this endpoint unusable; other exceptions propagate.
                continue
            }
            if (endpoint == primary) useBackupUntil = 0L
            // Only falling back from a primary-first order starts the window; a backup win when
            // backup was already first does not extend it.
            if (endpoint == backup && endpoints.first() == primary) {
                useBackupUntil = elapsedMillis() + BACKUP_WINDOW_MS
            }
            // An HTTP error with a message is final and skips the other endpoint.
            exchange.error?.let { throw it }
            return exchange.payload
        }
        // Reached only when every endpoint failed with IOException; status 0 means no HTTP status.
        throw ShopHttpException(0, "Магазин сейчас недоступен. Проверьте подключение и повторите.")
    }

    private suspend fun exchange(request: Request, path: String): Exchange = suspendCancellableCoroutine { continuation ->
        val slow = request.method == "POST" &&
            (path == "/orders" || path == "/restore" || path.endsWith("/refresh"))
        val call = client.newCall(request)
        // Order, restore and refresh POSTs get 32 seconds for the whole call, others 8.
        call.timeout().timeout(if (slow) 32L else 8L, TimeUnit.SECONDS)
        // Cancelling the coroutine cancels the HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, failure: IOException) {
                continuation.resumeWithException(failure)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        val status = it.code
                        if (status == 408 || status >= 500) {
                            throw IOException("Shop endpoint unavailable")
                        }
                        val payload = try {
                            // A missing body parses as an empty string, which fails and is treated
                            // as an outage.
                            JSONObject(it.body?.string().orEmpty())
                        } catch (e: JSONException) {
                            throw IOException("Invalid shop response")
                        }
                        // A 2xx response must match the expected shape; a non-2xx response without
                        // error or detail text also fails over.
                        val error = if (it.isSuccessful) {
                            if (!matchesOperation(payload, request.method, path)) {
                                throw IOException("Unexpected shop response")
                            }
                            null
                        } else {
                            ShopHttpException(
                                status,
                                payload.optString("error").ifBlank { payload.optString("detail") }
                                    .ifBlank { throw IOException("Shop gateway error") },
                            )
                        }
                        continuation.resume(Exchange(payload, error))
                    }
                } catch (error: IOException) {
                    // Covers the IOExceptions thrown above as well as closing errors.
                    continuation.resumeWithException(error)
                }
            }
        })
    }

    // Checks that a successful response has the shape expected for the requested endpoint.
    internal fun matchesOperation(payload: JSONObject, method: String, path: String): Boolean = when {
        // Any unlisted path, including POST /orders, must carry id and state.
        path == "/catalog" -> payload.optJSONArray("products") != null
        path == "/session" -> payload.optString("token").isNotBlank()
        path == "/quote" -> payload.has("price") && payload.has("currency")
        path == "/verify" -> payload.optString("url").startsWith("https://")
        path == "/orders" && method == "GET" -> payload.optJSONArray("orders") != null
        else -> payload.has("id") && payload.has("state")
    }

    /**
     * A non-null error means the server answered with an HTTP error.
     */
    private data class Exchange(
        val payload: JSONObject,
        val error: ShopHttpException?,
    )

    private companion object {
        /**
         * Measured in elapsedMillis units.
         */
        const val BACKUP_WINDOW_MS = 45_000L
    }
}
