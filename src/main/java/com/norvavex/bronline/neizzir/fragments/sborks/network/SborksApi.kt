/*
 * Client calls for a build-folder backend: folder and file listings, per-folder like, download,
 * new and video stats, like and download reporting, and file downloads. Most calls go straight to
 * the base at MirrorState.apiIndex and turn errors into defaults or exceptions. downloadFileTo
 * instead goes through withApiMirrors. That method orders the configured bases by the router's
 * preferred endpoint, races the first two for GET/HEAD reads, and otherwise tries them in turn.
 * Each success writes its index back to MirrorState.apiIndex and reports to the router, so later
 * single-base calls follow the last winning mirror.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import com.norvavex.bronline.neizzir.fragments.sborks.config.ApiConfig
import com.norvavex.bronline.neizzir.fragments.sborks.config.MirrorState
import com.norvavex.bronline.neizzir.network.Endpoint
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object SborksApi {

    /**
     * The getter reads NetworkClient.client on every access, so calls always use whatever client
     * it currently holds.
     */
    private val client: OkHttpClient get() = NetworkClient.client

    // ─── Бэтч-статистика по всем сборкам одним запросом ─────────────────────────
    /**
     * Возвращает для каждого folderName тройку (likes, downloads, isNew).
     * Если бэкенд упал / не ответил — возвращает пустую карту.
     */
    suspend fun batchStats(folders: List<String>): Map<String, Triple<Int, Int, Boolean>> =
        withContext(Dispatchers.IO) {
            // An empty folder list returns without any request.
            if (folders.isEmpty()) return@withContext emptyMap()
            try {
                // The request body has the shape {"scripts": [folder, ...]}.
                val arr = JSONArray().apply { folders.forEach { put(it) } }
                val body = JSONObject().put("scripts", arr).toString()
                    .toRequestBody("application/json".toMediaTypeOrNull())
                val req = Request.Builder()
                    .url(apiUrl(ApiConfig.API_BASES[MirrorState.apiIndex], arrayOf("api", "batch_stats")).toString())
                    .post(body)
                    .build()
                val out = mutableMapOf<String, Triple<Int, Int, Boolean>>()
                // A non-2xx reply only leaves the use block, so out stays empty and an empty map
                // is returned.
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use
                    val data = JSONObject(resp.body?.string() ?: "{}")
                    val likes = data.optJSONObject("likes") ?: JSONObject()
                    val downloads = data.optJSONObject("downloads") ?: JSONObject()
                    val news = data.optJSONObject("new") ?: JSONObject()
                    // Only requested folders get keys, and a folder missing from the reply
                    // defaults to (0, 0, false); keys the server adds for other folders are
                    // ignored.
                    for (folder in folders) {
                        out[folder] = Triple(
                            likes.optInt(folder, 0),
                            downloads.optInt(folder, 0),
                            news.optBoolean(folder, false)
                        )
                    }
                }
                out
            } catch (e: Exception) {
                // Any failure, including a JSON parse error halfway through the loop, discards the
                // partial results.
                emptyMap()
            }
        }

    /**
     * Unlike the stats calls, this one throws IOException on a non-2xx reply instead of returning
     * a default.
     */
    suspend fun listFolders(): JSONArray = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(apiUrl(ApiConfig.API_BASES[MirrorState.apiIndex], arrayOf("api", "api.php")).toString())
            .build()
        NetworkClient.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            // A null body becomes "[]", which yields an empty array.
            val body = resp.body?.string() ?: "[]"
            when {
                // An object reply yields its "folders" array, else its "data" array, else an empty
                // one; for example {"data":[...]} with no "folders" returns the data array, while
                // any other text must parse as a JSON array or JSONException escapes.
                body.trimStart().startsWith("{") -> {
                    val obj = JSONObject(body)
                    obj.optJSONArray("folders") ?: obj.optJSONArray("data") ?: JSONArray()
                }
                else -> JSONArray(body)
            }
        }
    }

    // ─── Кастомная обработка одиночных статистик ────────
    suspend fun getDownloadCount(folderName: String): Int = withContext(Dispatchers.IO) {
        // Network errors, HTTP errors and bad JSON all yield 0, so callers cannot tell them from a
        // real zero count.
        try {
            val req = Request.Builder()
                .url(apiUrl(ApiConfig.API_BASES[MirrorState.apiIndex], arrayOf("api", "get_downloads"), mapOf("folder" to folderName)).toString())
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext 0
                JSONObject(resp.body?.string() ?: "{}").optInt("downloads", 0)
            }
        } catch (e: Exception) { 0 }
    }

    /**
     * Same pattern as getDownloadCount: every failure reads as false.
     */
    suspend fun isNewFolder(folderName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(apiUrl(ApiConfig.API_BASES[MirrorState.apiIndex], arrayOf("api", "is_new"), mapOf("folder" to folderName)).toString())
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                JSONObject(resp.body?.string() ?: "{}").optBoolean("new", false)
            }
        } catch (e: Exception) { false }
    }

    /**
     * Every failure reads as 0 likes.
     */
    suspend fun getLikesCount(folderName: String): Int = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(apiUrl(ApiConfig.API_BASES[MirrorState.apiIndex], arrayOf("api", "get_likes"), mapOf("folder" to folderName)).toString())
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext 0
                JSONObject(resp.body?.string() ?: "{}").optInt("likes", 0)
            }
        } catch (e: Exception) { 0 }
    }

    /**
     * The response is closed unread, so the HTTP status is ignored; only transport errors from
     * execute propagate.
     */
    suspend fun like(folderName: String, androidId: String) = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("folder", folderName)
            .put("android_id", androidId)
            .toString()
            .toRequestBody("application/json".toMediaTypeOrNull())
        val req = Request.Builder()
            .url(apiUrl(ApiConfig.API_BASES[MirrorState.apiIndex], arrayOf("api", "like")).toString())
            .post(body).build()
        NetworkClient.client.newCall(req).execute().close()
    }

    /**
     * Unlike like, the folder and id travel as query parameters on a DELETE, encoded by apiUrl.
     */
    suspend fun removeLike(folderName: String, androidId: String) = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(apiUrl(ApiConfig.API_BASES[MirrorState.apiIndex], arrayOf("api", "remove_like"), mapOf("folder" to folderName, "android_id" to androidId)).toString())
            .delete().build()
        NetworkClient.client.newCall(req).execute().close()
    }

    suspend fun checkSubscription(
        folderName: String,
        keyValue: String,
        channelId: String
    ): org.json.JSONObject = withContext(Dispatchers.IO) {
        // Only folderName goes through URLEncoder, which turns spaces into '+'.
        val url = "https://subscriptions.example/auth/check_subscription.php?" +
                "id=${keyValue}" +
                "&folder=${URLEncoder.encode(folderName, "UTF-8")}" +
                "&channel_id=${channelId}"
        val req = Request.Builder().url(url).build()
        // The status is not checked; any body is parsed as a JSON object, and a non-JSON body
        // throws JSONException.
        client.newCall(req).execute().use { resp ->
            org.json.JSONObject(resp.body?.string() ?: "{}")
        }
    }

    /**
     * Same request shape as like, sent to api/download, and the status is ignored.
     */
    suspend fun addDownload(folderName: String, androidId: String) = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("folder", folderName)
            .put("android_id", androidId)
            .toString()
            .toRequestBody("application/json".toMediaTypeOrNull())
        val req = Request.Builder()
            .url(apiUrl(ApiConfig.API_BASES[MirrorState.apiIndex], arrayOf("api", "download")).toString())
            .post(body).build()
        NetworkClient.client.newCall(req).execute().close()
    }

    // ─── Файлы в папке + скачивание ─────────────────────────────────────────

    suspend fun listFilesInFolder(folderName: String): JSONArray = withContext(Dispatchers.IO) {
        // Throws on a non-2xx reply; the body must be a JSON array.
        val req = Request.Builder()
            .url(apiUrl(ApiConfig.API_BASES[MirrorState.apiIndex], arrayOf("api", "files"), mapOf("folder" to folderName)).toString())
            .build()
        NetworkClient.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            JSONArray(resp.body?.string() ?: "[]")
        }
    }

    /**
     * The only method here that uses withApiMirrors; as a non-mutating GET it takes the racing
     * path, so two attempts may download at once.
     */
    suspend fun downloadFileTo(
        relativePath: String,
        outFile: File,
        expectedSize: Long,
        onChunk: (Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        // Bytes already passed to onChunk, shared by the attempts of this download.
        val reportLock = Any()
        var reported = 0L
        // Empty pieces are dropped, so "/a//b.txt" becomes the segments a and b.txt, and
        // download=1 is added as a query parameter.
        withApiMirrors(mutating = false, build = { base ->
            val url = apiUrl(
                base,
                relativePath.split('/').filter { it.isNotEmpty() }.toTypedArray(),
                mapOf("download" to "1")
            )
            Request.Builder().url(url).get().build()
        }) { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            // A null body throws IOException, which attempt turns into a retryable failure.
            val body = resp.body ?: throw IOException("Empty body")

            // Data goes to a .part file of this attempt's own first, so outFile is replaced only
            // after a complete, size-checked download, and two racing mirrors never share one.
            outFile.parentFile?.mkdirs()
            // Names come out as "<name>.<random>.part" beside outFile, so concurrent attempts get
            // distinct files.
            val tmp = File.createTempFile("${outFile.name}.", ".part", outFile.parentFile)

            // Counts this attempt's bytes only; reported is shared across attempts.
            var downloaded = 0L
            try {
                tmp.outputStream().use { out ->
                    body.byteStream().use { inp ->
                        val buf = ByteArray(64 * 1024)
                        var n: Int
                        while (inp.read(buf).also { n = it } != -1) {
                            // The losing racer stops here once its attempt is cancelled.
                            coroutineContext.ensureActive()
                            out.write(buf, 0, n)
                            downloaded += n
                            // onChunk gets the bytes beyond the furthest progress any attempt has reported.
                            synchronized(reportLock) {
                                // Example: attempt A has reported 100 bytes and B reaches 60, so
                                // nothing is sent; when B reaches 130, onChunk(30) is sent. The
                                // difference never exceeds this chunk's n, so toInt cannot
                                // overflow.
                                if (downloaded > reported) {
                                    onChunk((downloaded - reported).toInt())
                                    reported = downloaded
                                }
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any failure, cancellation included, removes the partial file before rethrowing,
                // so attempt can classify the error.
                tmp.delete()
                throw e
            }
            // When expectedSize is 0 or negative, the size check is skipped.
            if (expectedSize > 0 && tmp.length() != expectedSize) {
                // Throwing here makes attempt report a retryable failure, so the other mirror's
                // result is used.
                tmp.delete()
                throw IOException("Size mismatch: ${tmp.length()} != $expectedSize")
            }
            // The old file is removed first because renameTo may fail when the target exists.
            if (outFile.exists()) outFile.delete()
            // If the rename fails, the data is copied over outFile instead and the temp file is
            // removed afterwards.
            if (!tmp.renameTo(outFile)) {
                outFile.parentFile?.mkdirs()
                tmp.copyTo(outFile, overwrite = true)
                tmp.delete()
            }
        }
    }

    /**
     * Uses only the current mirror; any failure reads as "does not exist".
     */
    suspend fun contentExists(relativePath: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = apiUrl(
                ApiConfig.API_BASES[MirrorState.apiIndex],
                relativePath.split('/').filter { it.isNotEmpty() }.toTypedArray(),
                mapOf("exists" to "1")
            )
            val req = Request.Builder().url(url).get().build()
            NetworkClient.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                JSONObject(resp.body?.string() ?: "{}").optBoolean("exists", false)
            }
        } catch (e: Exception) { false }
    }

    /**
     * Any failure reads as "no video".
     */
    suspend fun hasVideo(folderName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(apiUrl(ApiConfig.API_BASES[MirrorState.apiIndex], arrayOf("api", "video_status"), mapOf("folder" to folderName)).toString())
                .build()
            NetworkClient.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                JSONObject(resp.body?.string() ?: "{}").optBoolean("has_video", false)
            }
        } catch (e: Exception) { false }
    }

    /** Собирает URL из базы, путевых сегментов и query без ручного escape() и слэшей. */
    internal fun apiUrl(
        base: String,
        segments: Array<out String>,
        query: Map<String, String>? = null
    ): HttpUrl {
        // toHttpUrl throws IllegalArgumentException on a malformed base.
        val builder = base.toHttpUrl().newBuilder()
        // addPathSegment percent-encodes each segment, so a folder "my set" passed as a segment
        // becomes my%20set and cannot add extra path levels.
        for (segment in segments) builder.addPathSegment(segment)
        // Query values are encoded too; null query means no parameters.
        query?.forEach { (name, value) -> builder.addQueryParameter(name, value) }
        return builder.build()
    }

    /** The same URL from path segments given one by one, as the helper requests build it. */
    @JvmName("apiUrlOfSegments")
    internal fun apiUrl(base: String, vararg segments: String, queryParams: Map<String, String>? = null): HttpUrl =
        apiUrl(base, segments, queryParams)

    // ─── Fallback-бэкенд ──────────────────────────────────────────────────────

    internal sealed class ApiAttempt<out T> {
        // Success and RetryableFailure carry the base index so the router and MirrorState can be
        // updated; TerminalFailure has none because no mirror is blamed.
        data class Success<T>(val value: T, val index: Int) : ApiAttempt<T>()
        data class RetryableFailure(val error: Exception, val index: Int) : ApiAttempt<Nothing>()
        data class TerminalFailure(val error: Exception) : ApiAttempt<Nothing>()
    }

    internal suspend fun <T> withApiMirrors(
        mutating: Boolean = false,
        build: (base: String) -> Request,
        handle: suspend (Response) -> T
    ): T {
        // Only the preferred endpoint's baseUrl is used, as a prefix to match against the
        // configured bases.
        val endpointHint = NetworkRuntime.router.preferredEndpoint(EndpointGroup.KOLSON).baseUrl
        // sortedBy is stable, so with bases [A, B, C] and a hint matching B the order becomes [1,
        // 0, 2].
        var preferred = ApiConfig.API_BASES.indices.sortedBy {
            if (ApiConfig.API_BASES[it].startsWith(endpointHint)) 0 else 1
        }
        if (mutating) {
            // A mutating request gets exactly one base and is never repeated on another mirror.
            preferred = preferred.take(1)
        }
        // build runs once here only to learn the HTTP method; that request is discarded.
        val method = build(ApiConfig.API_BASES[preferred.first()]).method
        // This path reads preferred[1], so it needs at least two configured bases.
        if (!mutating && method in listOf("GET", "HEAD")) {
            // Чтение: первое зеркало получает 250 мс форы, затем гонка со вторым.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            try {
                val first = scope.async {
                    attempt(build, handle, mutating, preferred[0])
                }
                // On timeout only the wait is abandoned; first keeps running in scope and joins
                // the race below.
                val firstEarly = withTimeoutOrNull(250) { first.await() }
                if (firstEarly != null) {
                    return when (firstEarly) {
                        is ApiAttempt.Success -> success(firstEarly)
                        is ApiAttempt.TerminalFailure -> throw firstEarly.error
                        is ApiAttempt.RetryableFailure -> {
                            failure(firstEarly)
                            // A fast retryable failure leads to one sequential try on the second
                            // base; if that also fails, finish reports it and throws, and bases
                            // after the second are not tried.
                            finish(attempt(build, handle, mutating, preferred[1]))
                        }
                    }
                }

                val second = scope.async {
                    attempt(build, handle, mutating, preferred[1])
                }
                // Whichever attempt completes first wins; for example, first done at 400 ms and
                // second at 300 ms gives winnerIndex 1.
                val (winnerIndex, winner: ApiAttempt<T>) = select<Pair<Int, ApiAttempt<T>>> {
                    first.onAwait { Pair(0, it) }
                    second.onAwait { Pair(1, it) }
                }
                return when (winner) {
                    is ApiAttempt.Success -> {
                        // Cancelling the loser makes its download loop stop at ensureActive and
                        // delete its temp file.
                        if (winnerIndex == 0) second.cancel() else first.cancel()
                        success(winner)
                    }
                    is ApiAttempt.TerminalFailure -> {
                        (if (winnerIndex == 0) second else first).cancel()
                        throw winner.error
                    }
                    is ApiAttempt.RetryableFailure -> {
                        failure(winner)
                        // After a retryable failure the other attempt's result decides the
                        // outcome, whether success or error.
                        finish((if (winnerIndex == 0) second else first).await())
                    }
                }
            } finally {
                // This also runs on the early returns, so no attempt outlives the call.
                scope.cancel()
            }
        }

        // Sequential path for mutating calls and for methods other than GET and HEAD.
        var lastError: Exception? = null
        for (index in preferred) {
            when (val result = attempt(build, handle, mutating, index)) {
                is ApiAttempt.Success -> return success(result)
                is ApiAttempt.TerminalFailure -> throw result.error
                is ApiAttempt.RetryableFailure -> {
                    failure(result)
                    lastError = result.error
                }
            }
        }
        // lastError is null only when preferred is empty.
        throw lastError ?: IOException("All API mirrors failed")
    }

    /**
     * Null when no KOLSON endpoint's baseUrl prefixes this base; the router is then not told.
     */
    private fun endpointFor(index: Int): Endpoint? =
        EndpointGroup.KOLSON.endpoints.firstOrNull { ApiConfig.API_BASES[index].startsWith(it.baseUrl) }

    private fun <T> success(result: ApiAttempt.Success<T>): T {
        // Later single-mirror calls in this object will use this base.
        MirrorState.apiIndex = result.index
        endpointFor(result.index)?.let { NetworkRuntime.router.reportSuccess(EndpointGroup.KOLSON, it) }
        return result.value
    }

    private fun failure(result: ApiAttempt.RetryableFailure) {
        // Only the router is told; MirrorState.apiIndex keeps its value.
        endpointFor(result.index)?.let { NetworkRuntime.router.reportFailure(EndpointGroup.KOLSON, it) }
    }

    /**
     * Settles the last result of the race: success is recorded, and either failure is rethrown, a
     * retryable one after being reported.
     */
    private fun <T> finish(result: ApiAttempt<T>): T {
        return when (result) {
            is ApiAttempt.Success -> success(result)
            is ApiAttempt.TerminalFailure -> throw result.error
            is ApiAttempt.RetryableFailure -> {
                failure(result)
                throw result.error
            }
        }
    }

    /**
     * Marks an HTTP error that attempt judged not worth retrying on another mirror.
     */
    private class TerminalHttpException(code: Int) : IOException("HTTP $code")

    internal suspend fun <T> attempt(
        build: (base: String) -> Request,
        handle: suspend (Response) -> T,
        mutating: Boolean,
        idx: Int
    ): ApiAttempt<T> {
        /**
         * idx indexes ApiConfig.API_BASES directly, not the preferred order.
         */
        val base = ApiConfig.API_BASES[idx]
        return try {
            val req = build(base)
            client.newCall(req).await().use { resp ->
                if (resp.isSuccessful) {
                    ApiAttempt.Success(handle(resp), idx)
                } else {
                    val code = resp.code
                    // For GET/HEAD, 403, 404, 408, 429 and all 5xx codes are retryable; for other
                    // methods only 408, 429 and 5xx, so a POST answered 404 is terminal unless
                    // mutating.
                    val retryable = if (req.method in listOf("GET", "HEAD")) {
                        code in listOf(403, 404, 408, 429) || code >= 500
                    } else {
                        code == 408 || code == 429 || code >= 500
                    }
                    // mutating turns every HTTP error into a retryable failure.
                    if (mutating || retryable) {
                        ApiAttempt.RetryableFailure(IOException("HTTP $code"), idx)
                    } else {
                        // Авторитетный 4xx не лечится зеркалом и переходом обратно по цепочке.
                        ApiAttempt.TerminalFailure(TerminalHttpException(code))
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling a racing attempt is not treated as a mirror failure.
            throw e
        } catch (e: Exception) {
            // Transport errors and exceptions thrown by build or handle, such as a size mismatch,
            // count as retryable on another base.
            ApiAttempt.RetryableFailure(e, idx)
        }
    }
}

/** One attempt on the API mirror at [idx], as the withApiMirrorsFirst/Second helpers make it. */
@Suppress("UNCHECKED_CAST")
internal suspend fun <T> withApiMirrorsAttempt(
    build: (String) -> Request,
    handle: suspend (Response) -> T?,
    mutating: Boolean,
    idx: Int
): SborksApi.ApiAttempt<T> = SborksApi.attempt(build, handle, mutating, idx) as SborksApi.ApiAttempt<T>
