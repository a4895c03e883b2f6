/*
 * Picks among the mirror endpoints of a group to fetch and post small payloads and to download
 * files, with routing state shared by every call. A success makes that endpoint the group's
 * preference, in memory and in shared preferences, for preferenceTtlMs. A failure puts the
 * endpoint on a failureCooldownMs cooldown. GET lookups share one in-flight request per key and
 * race a second endpoint when the first is slow. getBytes adds a disk cache of last good bodies on
 * top. Downloads go to a resumable .part file, are checked, then renamed into place.
 */
package com.norvavex.bronline.neizzir.network

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/** Routes requests across endpoint mirrors with hedged attempts, a disk last-good cache and resumable downloads. */
class EndpointRouter(
    context: Context,
    internal val apiClient: OkHttpClient,
    private val downloadClient: OkHttpClient,
    private val hedgeDelayMs: Long = DEFAULT_HEDGE_DELAY_MS,
    private val preferenceTtlMs: Long = DEFAULT_PREFERENCE_TTL_MS,
    private val failureCooldownMs: Long = DEFAULT_FAILURE_COOLDOWN_MS,
    private val endpointOverrides: Map<EndpointGroup, List<Endpoint>> = emptyMap(),
) {
    /**
     * Falls back to the given context when applicationContext is null, so the preferences and
     * cache directory below always have a context.
     */
    private val appContext = context.applicationContext ?: context
    /**
     * Stores one preference per group under "<group name>_endpoint" (endpoint id) and "<group
     * name>_saved_at" (epoch ms), written by markSuccess and read back by currentState.
     */
    private val preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Lives under the app cache directory; when its files are gone, reads return null and getBytes
     * goes to the network.
     */
    internal val lastGoodCache = LastGoodCache(File(appContext.cacheDir, "network_last_good"))
    /**
     * In-memory preferred endpoint per group; once filled it wins over the stored preference.
     */
    private val routes = ConcurrentHashMap<EndpointGroup, RouteState>()
    /**
     * Maps "<group name>:<endpoint id>" to the epoch ms until which that endpoint is skipped;
     * markSuccess clears an entry, and isCoolingDown removes it once expired.
     */
    private val failedUntil = ConcurrentHashMap<String, Long>()
    /**
     * Shared GET fetches keyed by group, path and size limit; each entry removes itself when its
     * flight completes.
     */
    internal val metadataFlights = ConcurrentHashMap<String, Deferred<NetworkResult<ByteArray>>>()
    internal val downloadFlights = ConcurrentHashMap<String, Deferred<NetworkResult<File>>>()

    /**
     * Ignores cooldowns: gives the stored preference while it is within preferenceTtlMs, else the
     * first declared endpoint; first() throws NoSuchElementException for a group with no
     * endpoints.
     */
    fun preferredEndpoint(group: EndpointGroup): Endpoint = orderedEndpoints(group).first()

    /** The preferred endpoint that is not cooling down after a failure. */
    fun bestEndpoint(group: EndpointGroup): Endpoint = availableEndpoints(group).first()

    /**
     * Uses declared order, not preference order, and ignores cooldowns; returns null when no other
     * id exists, as in a group with one endpoint.
     */
    fun alternateEndpoint(group: EndpointGroup, endpoint: Endpoint): Endpoint? =
        endpoints(group).firstOrNull { it.id != endpoint.id }

    /**
     * When the stub system property is set, its value replaces the base URL of every endpoint.
     * Example: "/api/list?page=2" becomes the path segments "api" and "list" with the query
     * "page=2"; both are added as already encoded, so callers must escape them.
     */
    fun urlFor(group: EndpointGroup, path: String, endpoint: Endpoint = preferredEndpoint(group)): HttpUrl {
        // URLs handed to players and viewers outside the OkHttp clients follow the stub setting too.
        val base = (System.getProperty(NetworkRuntime.STUB_PROPERTY) ?: endpoint.baseUrl).trimEnd('/').toHttpUrl()
        val trimmed = path.trimStart('/')
        val encodedPath = trimmed.substringBefore('?')
        // takeIf keeps an empty query after a trailing '?' as "", which is distinct from null when
        // there is no '?'.
        val encodedQuery = trimmed.substringAfter('?', missingDelimiterValue = "").takeIf { trimmed.contains('?') }
        return base.newBuilder().addEncodedPathSegments(encodedPath).apply {
            if (encodedQuery != null) encodedQuery(encodedQuery)
        }.build()
    }

    /**
     * Returns a cached body of any age, or null when nothing is stored or the entry cannot be
     * read.
     */
    fun cachedBytes(key: String): ByteArray? = lastGoodCache.read(key)?.bytes

    /**
     * Clamped at zero, so a clock that moved backwards never gives a negative age.
     */
    fun cachedAgeMs(key: String): Long? = lastGoodCache.read(key)?.let {
        (System.currentTimeMillis() - it.savedAtMs).coerceAtLeast(0)
    }

    /**
     * A cached body inside the freshness window that passes the validator returns Fresh with no
     * request. Otherwise the network is tried and a success is stored. On failure, a cached body
     * of any age that still validates returns StaleFallback; only after that is the failure
     * returned. A null cache key skips caching. Example with a 60 000 ms window: an entry 30 s old
     * returns Fresh, one 90 s old triggers a fetch.
     */
    suspend fun getBytes(
        group: EndpointGroup,
        path: String,
        cachePolicy: CachePolicy = CachePolicy.NetworkOnly,
        maxBytes: Long = DEFAULT_MAX_METADATA_BYTES,
        validator: (ByteArray) -> Boolean = { true },
    ): NetworkResult<ByteArray> = withContext(Dispatchers.IO) {
        val key = cachePolicy.cacheKey
        val fresh = key?.let(lastGoodCache::read)?.takeIf {
            System.currentTimeMillis() - it.savedAtMs <= cachePolicy.freshnessWindowMs && validator(it.bytes)
        }
        if (fresh != null) return@withContext NetworkResult.Fresh(fresh.bytes)

        // Concurrent callers asking for the same group, path and size limit share this one
        // request.
        val network = fetchSingleFlight(group, path, maxBytes, validator)
        if (network is NetworkResult.Success) {
            cachePolicy.cacheKey?.let { lastGoodCache.write(it, network.value) }
            return@withContext network
        }
        if (key != null) {
            lastGoodCache.read(key)?.takeIf { validator(it.bytes) }?.let {
                return@withContext NetworkResult.StaleFallback(it.bytes)
            }
        }
        network
    }

    /**
     * Always fetches and stores a success under cacheKey; unlike getBytes, it never returns a
     * cached body on failure.
     */
    suspend fun refreshBytes(
        group: EndpointGroup,
        path: String,
        cacheKey: String,
        maxBytes: Long = 2L * 1024L * 1024L,
        validator: (ByteArray) -> Boolean = { true },
    ): NetworkResult<ByteArray> = withContext(Dispatchers.IO) {
        fetchSingleFlight(group, path, maxBytes, validator).also {
            if (it is NetworkResult.Success) lastGoodCache.write(cacheKey, it.value)
        }
    }

    /**
     * Statuses in acceptedStatuses are read and validated like 2xx. readOnly decides retries. A
     * read-only request moves to the next endpoint in preference order after a retryable status,
     * an invalid body or a thrown error. Any other request goes only to the first endpoint, so its
     * body is sent at most once.
     */
    suspend fun postBytes(
        group: EndpointGroup,
        path: String,
        bodyFactory: () -> RequestBody,
        headers: Map<String, String> = emptyMap(),
        readOnly: Boolean,
        retryHttpStatuses: Set<Int> = emptySet(),
        acceptedStatuses: Set<Int> = emptySet(),
        maxBytes: Long = 2L * 1024L * 1024L,
        validator: (ByteArray) -> Boolean = { true },
    ): NetworkResult<ByteArray> = withContext(Dispatchers.IO) {
        val ordered = orderedEndpoints(group)
        // Example with endpoints [A, B] and readOnly false: only A is tried, even while A cools
        // down, because orderedEndpoints ignores cooldowns.
        val candidates = if (readOnly) ordered else ordered.take(1)
        val errors = mutableListOf<String>()
        var lastError: Throwable? = null
        for (endpoint in candidates) {
            // bodyFactory is called once per endpoint tried, so each request gets a body of its
            // own.
            val request = Request.Builder().url(urlFor(group, path, endpoint)).post(bodyFactory()).apply {
                headers.forEach { (name, value) -> header(name, value) }
            }.build()
            try {
                apiClient.newCall(request).awaitResponse().use { response ->
                    val retryable = response.code >= 500 || response.code == 408 || response.code == 429 ||
                        retryHttpStatuses.contains(response.code)
                    // An accepted status carries an answer in its body, like a success.
                    if (!response.isSuccessful && response.code !in acceptedStatuses) {
                        errors += "${endpoint.id}: HTTP ${response.code}"
                        // A read-only request with a 5xx, 408, 429 or listed status cools the
                        // endpoint down and moves on. Any other failing status, or any failing
                        // status on a non-read-only request, ends the call at once; a read-only
                        // 404 returns Failure without trying B.
                        if (readOnly && retryable) markFailure(group, endpoint) else {
                            return@withContext NetworkResult.Failure(errors, null)
                        }
                        // Leaves use, which closes the response, and goes on to the next endpoint.
                        return@use
                    }
                    // Throws IOException for a body over maxBytes, which the catch below records
                    // like a network error.
                    val bytes = response.readBoundedBytes(maxBytes)
                    if (!validator(bytes)) {
                        errors += "${endpoint.id}: invalid response"
                        if (readOnly) markFailure(group, endpoint) else {
                            return@withContext NetworkResult.Failure(errors, null)
                        }
                        return@use
                    }
                    // Makes this endpoint the group's preference and clears its cooldown.
                    markSuccess(group, endpoint)
                    return@withContext NetworkResult.Success(bytes, endpoint, NetworkSource.NETWORK)
                }
            } catch (cancelled: CancellationException) {
                // Rethrown before the general catch, so a cancelled caller is not counted as an
                // endpoint failure.
                throw cancelled
            } catch (error: Throwable) {
                lastError = error
                errors += "${endpoint.id}: ${error.message ?: error.javaClass.simpleName}"
                markFailure(group, endpoint)
                // A non-read-only request stops after the first thrown error rather than resending
                // its body elsewhere.
                if (!readOnly) break
            }
        }
        // lastError stays null when none of the failures was a thrown error.
        NetworkResult.Failure(errors, lastError)
    }

    /**
     * Probes with a one-byte Range GET through hedgedAttempt and takes the first endpoint that
     * answers. If the attempt fails, it falls back to the preferred endpoint and leaves failure
     * marking to hedgedAttempt and the download loop.
     */
    suspend fun resolveEndpointForDownload(group: EndpointGroup, path: String): Endpoint {
        return when (val attempt = hedgedAttempt(group) { endpoint -> probe(endpoint, group, path) }) {
            is Attempt.Success -> attempt.endpoint.also { markSuccess(group, it) }
            is Attempt.Failure -> preferredEndpoint(group)
        }
    }

    /**
     * A 2xx answer to HEAD gives Success(true). Any other status gives Failure, not false, so a
     * missing resource and a broken endpoint look alike; only 5xx statuses and thrown errors count
     * against the endpoint.
     */
    suspend fun resourceExists(group: EndpointGroup, path: String): NetworkResult<Boolean> {
        val attempt = hedgedAttempt(group) { endpoint ->
            val request = Request.Builder().url(urlFor(group, path, endpoint)).head().build()
            apiClient.newCall(request).awaitResponse().use { response ->
                if (response.isSuccessful) Attempt.Success(endpoint, byteArrayOf()) else Attempt.Failure(
                    endpoint = endpoint,
                    message = "HTTP ${response.code}",
                    retryable = response.code == 503 || response.code >= 500,
                )
            }
        }
        return when (attempt) {
            is Attempt.Success -> NetworkResult.Success(true, attempt.endpoint, NetworkSource.NETWORK)
                .also { markSuccess(group, attempt.endpoint) }
            is Attempt.Failure -> {
                // A failure merged from two endpoints is not retryable, so this marks only a
                // single endpoint's failure.
                if (attempt.retryable) markFailure(group, attempt.endpoint)
                NetworkResult.Failure(attempt.errors, attempt.cause)
            }
        }
    }

    suspend fun download(
        group: EndpointGroup,
        path: String,
        spec: DownloadSpec,
        onProgress: suspend (DownloadProgress) -> Unit = {},
    ): NetworkResult<File> = coroutineScope {
        performDownload(group, path, spec, onProgress)
    }

    /**
     * Tries the probed endpoint first, then the rest in preference order. Every attempt writes the
     * same .part file, so with spec.resume the bytes from one endpoint can be continued from the
     * next. The first endpoint to download, validate and publish wins.
     */
    internal suspend fun performDownload(
        group: EndpointGroup,
        path: String,
        spec: DownloadSpec,
        onProgress: suspend (DownloadProgress) -> Unit,
    ): NetworkResult<File> = withContext(Dispatchers.IO) {
        val initialEndpoint = resolveEndpointForDownload(group, path)
        // distinctBy keeps each endpoint id to one entry in the list.
        val ordered = (listOf(initialEndpoint) + orderedEndpoints(group).filterNot { it.id == initialEndpoint.id })
            .distinctBy { it.id }
        // Example: "pack.zip" downloads to "pack.zip.part" in the same directory, so the final
        // rename stays inside one directory.
        val partFile = File(spec.destination.parentFile, "${spec.destination.name}.part")
        val errors = mutableListOf<String>()
        var lastError: Throwable? = null
        for (endpoint in ordered) {
            try {
                downloadFromEndpoint(endpoint, group, path, partFile, spec, onProgress)
                validateDownloadedFile(partFile, spec)
                publishAtomically(partFile, spec.destination)
                markSuccess(group, endpoint)
                return@withContext NetworkResult.Success(spec.destination, endpoint, NetworkSource.NETWORK)
            } catch (cancelled: CancellationException) {
                // Cancellation drops the partial bytes, so a later call starts from zero even with
                // resume on.
                partFile.delete()
                throw cancelled
            } catch (error: Throwable) {
                lastError = error
                errors += "${endpoint.id}: ${error.message ?: error.javaClass.simpleName}"
                // The part file is kept here; whether the next endpoint appends to it depends on
                // spec.resume and the server's Content-Range.
                markFailure(group, endpoint)
            }
        }
        // Once every endpoint has failed, no partial file is left behind.
        partFile.delete()
        NetworkResult.Failure(errors, lastError)
    }

    /**
     * Lets callers that make their own requests feed outcomes into the same preference and
     * cooldown state.
     */
    fun reportSuccess(group: EndpointGroup, endpoint: Endpoint) = markSuccess(group, endpoint)
    fun reportFailure(group: EndpointGroup, endpoint: Endpoint) = markFailure(group, endpoint)

    /**
     * Runs one GET per endpoint through hedgedAttempt. A non-2xx status is a failure, retryable
     * for 5xx, 408 and 429. A body that fails the validator is a retryable failure, so the hedge
     * tries the other endpoint. An oversized body throws, and hedgedAttempt turns that into a
     * retryable failure.
     */
    internal suspend fun fetchNetworkBytes(
        group: EndpointGroup,
        path: String,
        maxBytes: Long,
        validator: (ByteArray) -> Boolean,
    ): NetworkResult<ByteArray> {
        val attempt = hedgedAttempt(group) { endpoint ->
            val request = Request.Builder().url(urlFor(group, path, endpoint)).get().build()
            apiClient.newCall(request).awaitResponse().use { response ->
                if (!response.isSuccessful) return@use Attempt.Failure(
                    endpoint = endpoint,
                    message = "HTTP ${response.code}",
                    retryable = response.code >= 500 || response.code == 408 || response.code == 429,
                )
                val bytes = response.readBoundedBytes(maxBytes)
                if (!validator(bytes)) {
                    Attempt.Failure(endpoint, "invalid response", retryable = true)
                } else Attempt.Success(endpoint, bytes)
            }
        }
        return when (attempt) {
            is Attempt.Success -> NetworkResult.Success(attempt.bytes, attempt.endpoint, NetworkSource.NETWORK)
                .also { markSuccess(group, attempt.endpoint) }
            is Attempt.Failure -> {
                if (attempt.retryable) markFailure(group, attempt.endpoint)
                NetworkResult.Failure(attempt.errors, attempt.cause)
            }
        }
    }

    /**
     * Example: a group named X, path "config.json" and the 2097152 limit give the key
     * "X:config.json:2097152". The validator is not in the key, so a caller that joins a flight
     * gets a result checked by the first caller's validator.
     */
    internal suspend fun fetchSingleFlight(
        group: EndpointGroup,
        path: String,
        maxBytes: Long,
        validator: (ByteArray) -> Boolean,
    ): NetworkResult<ByteArray> {
        val key = "${group.name}:$path:$maxBytes"
        // Set only inside the computeIfAbsent lambda, so only the caller that created a new flight
        // sees true.
        var owned = false
        // computeIfAbsent builds one flight per key, and the flight runs in a scope of its own, so a
        // caller that is cancelled doesn't cancel it for the others.
        val deferred = metadataFlights.computeIfAbsent(key) {
            owned = true
            // A lazy start keeps the fetch from running inside computeIfAbsent. remove(key,
            // flight) deletes the entry only while it still maps to this flight, so a newer flight
            // under the same key is kept.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).async(start = CoroutineStart.LAZY) {
                fetchNetworkBytes(group, path, maxBytes, validator)
            }.also { flight -> flight.invokeOnCompletion { metadataFlights.remove(key, flight) } }
        }
        // await would also start a lazy Deferred; starting it here just makes the owner start it
        // at once.
        if (owned) deferred.start()
        // A caller cancelled here leaves only its own await; the flight goes on for the other
        // callers.
        return deferred.await()
    }

    /**
     * Tries at most two endpoints from availableEndpoints and races them only when the first is
     * slow. With 250 ms, a first answer at 100 ms is used and no second request is made. Otherwise
     * the second starts at 250 ms and the first finished result is taken. A retryable failure
     * marks its endpoint and defers to the other result; a non-retryable failure is returned as it
     * is.
     */
    private suspend fun hedgedAttempt(
        group: EndpointGroup,
        attempt: suspend (Endpoint) -> Attempt,
    ): Attempt {
        // A thrown error (no connection, timeout) is a retryable failure of that endpoint.
        val happyPath: suspend (Endpoint) -> Attempt = { endpoint ->
            try {
                attempt(endpoint)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                Attempt.Failure(endpoint, error.message ?: error.javaClass.simpleName, error)
            }
        }
        val endpoints = availableEndpoints(group)
        // With one usable endpoint there is no hedge, and the attempt runs on the caller's
        // coroutine.
        if (endpoints.size == 1) return happyPath(endpoints.first())
        // Running the race in a separate SupervisorJob scope keeps a failing attempt from
        // cancelling the caller; the finally block cancels the scope, so no attempt outlives this
        // call.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            val first = scope.async { happyPath(endpoints[0]) }
            // The timeout only stops the waiting; first runs in the other scope, is not cancelled
            // and still enters the race below.
            val fastOutcome = withTimeoutOrNull(hedgeDelayMs) { first.await() }
            if (fastOutcome != null) {
                return when (fastOutcome) {
                    is Attempt.Success -> fastOutcome
                    is Attempt.Failure -> if (fastOutcome.retryable) {
                        markFailure(group, fastOutcome.endpoint)
                        // Runs the second endpoint directly, with no hedge, and merges so that
                        // both errors are reported.
                        fastOutcome.mergeWith(happyPath(endpoints[1]))
                    } else fastOutcome
                }
            }

            val second = scope.async { happyPath(endpoints[1]) }
            // select takes the attempt that completes first; the index tells which Deferred to
            // cancel or await.
            val (index, winner) = select<IndexedAttempt> {
                first.onAwait { it.indexed(0) }
                second.onAwait { it.indexed(1) }
            }
            return when (winner) {
                is Attempt.Success -> winner.also { if (index == 0) second.cancel() else first.cancel() }
                is Attempt.Failure -> if (winner.retryable) {
                    markFailure(group, winner.endpoint)
                    // After a retryable failure, the other attempt is awaited with no further time
                    // limit here.
                    val other = if (index == 0) second.await() else first.await()
                    winner.mergeWith(other)
                } else {
                    if (index == 0) second.cancel() else first.cancel()
                    winner
                }
            }
        } finally {
            scope.cancel()
        }
    }

    private fun Attempt.indexed(index: Int) = IndexedAttempt(index, this)

    /**
     * A success on either side wins, and the other's success is checked first. Two failures join
     * their error lists in order, keep the other's endpoint and message, take its cause or else
     * this one's, and become not retryable, so callers that mark only retryable failures do not
     * mark them.
     */
    private fun Attempt.mergeWith(other: Attempt): Attempt {
        return when (other) {
            is Attempt.Success -> other
            is Attempt.Failure -> when (this) {
                is Attempt.Success -> this
                is Attempt.Failure -> Attempt.Failure(
                    endpoint = other.endpoint,
                    message = other.message,
                    cause = other.cause ?: cause,
                    errors = errors + other.errors,
                    retryable = false,
                )
            }
        }
    }

    /**
     * Pairs an attempt with its race slot, 0 or 1, so select can return both in one value.
     */
    private data class IndexedAttempt(val index: Int, val attempt: Attempt)

    /**
     * Asks for the first byte only, so a 206 or any 2xx counts as reachable. Unlike the metadata
     * fetch, 403 and 404 are retryable here, so the hedge moves on to the other endpoint.
     */
    internal suspend fun probe(endpoint: Endpoint, group: EndpointGroup, path: String): Attempt {
        val request = Request.Builder().url(urlFor(group, path, endpoint)).get().header("Range", "bytes=0-0").build()
        val call = apiClient.newCall(request)
        /**
         * Cancels the OkHttp call when the calling job completes; the handler is disposed in
         * finally once the call has returned.
         */
        val cancellation = currentCoroutineContext()[Job]?.invokeOnCompletion { call.cancel() }
        return try {
            call.awaitResponse().use { response ->
                if (response.isSuccessful || response.code == 206) Attempt.Success(endpoint, byteArrayOf())
                else Attempt.Failure(
                    endpoint = endpoint,
                    message = "HTTP ${response.code}",
                    retryable = listOf(403, 404, 408, 429).contains(response.code) || response.code >= 500,
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            Attempt.Failure(endpoint, error.message ?: error.javaClass.simpleName, error)
        } finally {
            cancellation?.dispose()
        }
    }

    /**
     * With spec.resume and 1000 bytes already on disk, it sends "Range: bytes=1000-". It appends
     * only on a 206 whose Content-Range starts "bytes 1000-"; a 200 or any other range sets the
     * offset back to 0 and overwrites. Throws on a non-2xx status, a missing body or zero bytes in
     * total.
     */
    private suspend fun downloadFromEndpoint(
        endpoint: Endpoint,
        group: EndpointGroup,
        path: String,
        partFile: File,
        spec: DownloadSpec,
        onProgress: suspend (DownloadProgress) -> Unit,
    ) {
        partFile.parentFile?.mkdirs()
        var startAt = if (spec.resume && partFile.exists()) partFile.length() else 0L
        val request = Request.Builder().url(urlFor(group, path, endpoint)).apply {
            if (startAt > 0L) header("Range", "bytes=$startAt-")
        }.build()
        val call = downloadClient.newCall(request)
        val cancellation = currentCoroutineContext()[Job]?.invokeOnCompletion { call.cancel() }
        try {
            call.awaitResponse().use { response ->
                if (!response.isSuccessful && response.code != 206) throw java.io.IOException("HTTP ${response.code}")
                val append = startAt > 0L && response.code == 206 &&
                    response.header("Content-Range")?.startsWith("bytes $startAt-") == true
                if (!append) startAt = 0L
                val body = response.body ?: throw java.io.IOException("Empty response body")
                // Total for progress: spec.expectedSize if given, else offset plus Content-Length
                // (1000 + 4000 = 5000 on resume), else -1 when the length is unknown.
                val announcedTotal = spec.expectedSize ?: body.contentLength().takeIf { it >= 0 }?.let { startAt + it } ?: -1L
                var downloaded = startAt
                // Opening the stream with append false truncates the part file.
                body.byteStream().use { input ->
                    FileOutputStream(partFile, append).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // Checks for cancellation between reads, once per buffer of up to 8192
                            // bytes.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Reported after every buffer, and the count includes bytes kept from
                            // an earlier attempt.
                            onProgress(DownloadProgress(downloaded, announcedTotal))
                        }
                        output.flush()
                        // Forces the bytes to storage before the file is validated and renamed.
                        output.fd.sync()
                    }
                }
                // With no offset and an empty body, nothing was written, so this endpoint fails
                // and the next is tried.
                if (downloaded <= 0L) throw java.io.IOException("Empty download")
            }
        } finally {
            cancellation?.dispose()
        }
    }

    /**
     * Checks in order: a present, non-empty file, then exact expectedSize, SHA-256, and SHA-1 if
     * not blank, comparing hex case-insensitively. A hash mismatch deletes the part file, so the
     * next endpoint starts from zero. A size mismatch keeps it, so a resumed attempt continues
     * from its length.
     */
    private fun validateDownloadedFile(file: File, spec: DownloadSpec) {
        if (!file.isFile || file.length() == 0L) throw java.io.IOException("Empty download")
        spec.expectedSize?.let {
            if (file.length() != it) throw java.io.IOException("Size mismatch: ${file.length()} != $it")
        }
        spec.expectedSha256?.let { expected ->
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, 64 characters for SHA-256.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(expected, ignoreCase = true)) {
                file.delete()
                throw java.io.IOException("SHA-256 mismatch")
            }
        }
        spec.expectedSha1?.takeIf(String::isNotBlank)?.let { expected ->
            val actual = sha1(file)
            if (!actual.equals(expected, ignoreCase = true)) {
                file.delete()
                throw java.io.IOException("SHA-1 mismatch")
            }
        }
    }

    /**
     * Tries a plain rename first. If that fails, an existing destination is moved to
     * "<name>.previous", the part file is renamed in, and the backup is deleted. If that rename
     * also fails, the backup is renamed back before IOException is thrown.
     */
    private fun publishAtomically(partFile: File, destination: File) {
        destination.parentFile?.mkdirs()
        if (partFile.renameTo(destination)) return
        val backup = File(destination.parentFile, "${destination.name}.previous")
        backup.delete()
        if (destination.exists() && !destination.renameTo(backup)) {
            throw java.io.IOException("Cannot preserve ${destination.name} before replacement")
        }
        if (partFile.renameTo(destination)) {
            backup.delete()
            return
        }
        if (backup.exists()) backup.renameTo(destination)
        throw java.io.IOException("Cannot publish ${destination.name}")
    }

    /**
     * Drops endpoints on cooldown but keeps preference order; when every endpoint is cooling down,
     * the full list comes back, so a group with endpoints never gets an empty list.
     */
    private fun availableEndpoints(group: EndpointGroup): List<Endpoint> {
        val ordered = orderedEndpoints(group)
        return ordered.filterNot { isCoolingDown(group, it) }.ifEmpty { ordered }
    }

    /**
     * Example with declared [A, B, C] and the 30-minute default: a preference for B saved 10
     * minutes ago gives [B, A, C], one saved 40 minutes ago gives [A, B, C].
     */
    private fun orderedEndpoints(group: EndpointGroup): List<Endpoint> {
        val preferred = currentState(group)
            ?.takeIf { System.currentTimeMillis() - it.savedAtMs <= preferenceTtlMs }
            ?.endpoint ?: return endpoints(group)
        return listOf(preferred) + endpoints(group).filterNot { it.id == preferred.id }
    }

    /**
     * Memory is checked first. Otherwise the stored id is looked up among the current endpoints,
     * and an id no longer listed gives null. putIfAbsent keeps a state stored by markSuccess in
     * the meantime. A missing saved_at reads as 0, far older than the default TTL.
     */
    private fun currentState(group: EndpointGroup): RouteState? {
        routes[group]?.let { return it }
        val id = preferences.getString("${group.name}_endpoint", null) ?: return null
        val savedAt = preferences.getLong("${group.name}_saved_at", 0L)
        val endpoint = endpoints(group).firstOrNull { it.id == id } ?: return null
        return RouteState(endpoint, savedAt).also { routes.putIfAbsent(group, it) }
    }

    /**
     * Memory updates at once; SharedPreferences.apply writes the preference in the background.
     */
    private fun markSuccess(group: EndpointGroup, endpoint: Endpoint) {
        val savedAt = System.currentTimeMillis()
        routes[group] = RouteState(endpoint, savedAt)
        failedUntil.remove(endpointFailureKey(group, endpoint))
        preferences.edit()
            .putString("${group.name}_endpoint", endpoint.id)
            .putLong("${group.name}_saved_at", savedAt)
            .apply()
    }

    private fun markFailure(group: EndpointGroup, endpoint: Endpoint) {
        // Example: a failure at t = 1000 with the 60 000 ms default cools the endpoint down until
        // t = 61 000; another failure pushes that time out again.
        failedUntil[endpointFailureKey(group, endpoint)] = System.currentTimeMillis() + failureCooldownMs
    }

    /**
     * Expired entries are removed on read, so at t = 61 000 that endpoint counts as usable again.
     */
    private fun isCoolingDown(group: EndpointGroup, endpoint: Endpoint): Boolean {
        val now = System.currentTimeMillis()
        val key = endpointFailureKey(group, endpoint)
        val until = failedUntil[key] ?: return false
        if (until <= now) {
            failedUntil.remove(key)
            return false
        }
        return true
    }

    private fun endpointFailureKey(group: EndpointGroup, endpoint: Endpoint): String = "${group.name}:${endpoint.id}"

    /**
     * An override list fully replaces that group's own endpoints.
     */
    private fun endpoints(group: EndpointGroup): List<Endpoint> = endpointOverrides[group] ?: group.endpoints

    /**
     * Checks the advertised Content-Length before reading and the real size after, since the
     * length can be -1 when unknown; the whole body is read into memory before the second check.
     */
    internal fun Response.readBoundedBytes(maxBytes: Long): ByteArray {
        val body = body ?: throw java.io.IOException("Empty response body")
        val advertised = body.contentLength()
        if (advertised > maxBytes) throw java.io.IOException("Response is too large: $advertised")
        val bytes = body.bytes()
        if (bytes.size > maxBytes) throw java.io.IOException("Response is too large: ${bytes.size}")
        return bytes
    }

    /**
     * Bridges OkHttp's enqueue to a suspend call. A failure after cancellation is dropped because
     * the continuation is no longer active. A response arriving after cancellation is closed by
     * the resume handler, and cancelling the coroutine cancels the call.
     */
    internal suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { continuation ->
        enqueue(object : Callback {
            override fun onFailure(call: Call, exception: IOException) {
                if (continuation.isActive) continuation.resumeWithException(exception)
            }
            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response) { response.close() }
            }
        })
        continuation.invokeOnCancellation { cancel() }
    }

    /**
     * Uses the same hex form as the SHA-256 check, 40 characters for SHA-1.
     */
    private fun sha1(file: File): String {
        val digest = MessageDigest.getInstance("SHA-1")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * savedAtMs is compared with preferenceTtlMs in orderedEndpoints.
     */
    private data class RouteState(val endpoint: Endpoint, val savedAtMs: Long)

    /**
     * Outcome of one endpoint try in hedgedAttempt or probe; HEAD and probe successes carry an
     * empty array.
     */
    sealed class Attempt {
        abstract val endpoint: Endpoint
        data class Success(override val endpoint: Endpoint, val bytes: ByteArray) : Attempt()
        /**
         * errors defaults to one "<id>: <message>" line and grows as mergeWith joins failures;
         * retryable defaults to true, which thrown errors also get.
         */
        data class Failure(
            override val endpoint: Endpoint,
            val message: String,
            val cause: Throwable? = null,
            val errors: List<String> = listOf("${endpoint.id}: $message"),
            val retryable: Boolean = true,
        ) : Attempt()
    }

    /** Disk-backed last-good cache. */
    internal class LastGoodCache(private val directory: File) {
        /**
         * savedAtMs comes from the .time file, in epoch ms.
         */
        data class Entry(val bytes: ByteArray, val savedAtMs: Long)

        /**
         * Each key maps to two files named by the 64-character SHA-256 hex of the key:
         * "<hash>.data" holds the body and "<hash>.time" holds the save time. Missing files or a
         * time that does not parse give null. Reads and writes lock this instance, so a read never
         * sees a write halfway.
         */
        @Synchronized
        fun read(key: String): Entry? {
            val hash = key.sha256()
            val data = File(directory, "$hash.data")
            val time = File(directory, "$hash.time")
            if (!data.isFile || !time.isFile) return null
            return runCatching { Entry(data.readBytes(), time.readText().trim().toLong()) }.getOrNull()
        }

        @Synchronized
        fun write(key: String, bytes: ByteArray) {
            // If the directory cannot be created, the write is skipped and the caller still gets
            // its network result.
            if (!directory.isDirectory && !directory.mkdirs()) return
            val hash = key.sha256()
            val data = File(directory, "$hash.data")
            val temporary = File(directory, "$hash.tmp")
            runCatching {
                temporary.writeBytes(bytes)
                if (data.exists()) data.delete()
                // Writes "<hash>.tmp" and then renames it over the data file, copying when the
                // rename fails. The time file is written last. A failure removes the temporary
                // file and is not reported.
                if (!temporary.renameTo(data)) {
                    temporary.copyTo(data, overwrite = true)
                    temporary.delete()
                }
                File(directory, "$hash.time").writeText(System.currentTimeMillis().toString())
            }.onFailure { temporary.delete() }
        }

        private fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "EndpointRouter"
        private const val PREFS_NAME = "network_routes"
        /**
         * Time to wait for the first hedged attempt before starting the second.
         */
        private const val DEFAULT_HEDGE_DELAY_MS = 250L
        /**
         * 30 minutes, 1 800 000 ms, for a stored preference.
         */
        private const val DEFAULT_PREFERENCE_TTL_MS = 30L * 60L * 1000L
        /**
         * 60 000 ms of cooldown after a failure.
         */
        private const val DEFAULT_FAILURE_COOLDOWN_MS = 60L * 1000L
        /**
         * 2 MiB, 2 097 152 bytes, the default body limit for getBytes.
         */
        private const val DEFAULT_MAX_METADATA_BYTES = 2L * 1024L * 1024L
    }
}
