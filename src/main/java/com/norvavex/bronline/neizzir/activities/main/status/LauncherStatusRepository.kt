/*
 * Fetches a launcher status made of a download count and an online count, and caches it for 30
 * seconds. Callers of get that overlap share the single pending load held in inflight, and load
 * writes the cache that get reads.
 */
package com.norvavex.bronline.neizzir.activities.main.status

import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

object LauncherStatusRepository {

    private const val CACHE_TTL_MS = 30_000L

    @Volatile private var cache: Cached? = null
    @Volatile private var inflight: Deferred<LauncherStatus>? = null

    // Returns a fresh cached status, otherwise joins the running load or starts a shared one.
    suspend fun get(): LauncherStatus {
        // This check skips the lock, so it is repeated under the lock in case another caller
        // filled the cache in the meantime.
        cache?.takeIf { System.currentTimeMillis() - it.savedAt <= CACHE_TTL_MS }
            ?.let { return it.value }
        val deferred = synchronized(this) {
            val fresh = cache?.takeIf { System.currentTimeMillis() - it.savedAt <= CACHE_TTL_MS }
            if (fresh != null) {
                NetworkRuntime.applicationScope.async { fresh.value }
            } else inflight ?: NetworkRuntime.applicationScope.async { load() }.also { inflight = it }
        }
        return try {
            deferred.await()
        } finally {
            // Only the deferred this call awaited is cleared, so a newer load is not dropped, and
            // a failed load is cleared so the next call retries.
            synchronized(this) { if (inflight === deferred) inflight = null }
        }
    }

    /**
     * Both requests run concurrently, and the cache is written even when a count is null, so that
     * null is served until the TTL expires.
     */
    private suspend fun load(): LauncherStatus = coroutineScope {
        val downloadsDeferred = async {
            NetworkRuntime.router.getBytes(EndpointGroup.KOLSON, "/api/get_android_id_count")
        }
        val onlineDeferred = async {
            NetworkRuntime.router.getBytes(EndpointGroup.PRESENCE_HTTP, "/api/online")
        }
        val downloads = downloadsDeferred.await().jsonInt("android_id_count")
        val online = onlineDeferred.await().jsonInt("online")
        LauncherStatus(downloads, online).also {
            cache = Cached(it, System.currentTimeMillis())
        }
    }

    // Reads a non-negative integer field from a successful JSON response; null otherwise.
    private fun NetworkResult<ByteArray>.jsonInt(field: String): Int? {
        val success = this as? NetworkResult.Success ?: return null
        val value = runCatching {
            JSONObject(String(success.value ?: return null, Charsets.UTF_8)).optInt(field, -1)
        }.getOrNull()
        // A missing field gives -1 from optInt, which maps to null here like any negative value.
        return value?.takeIf { it >= 0 }
    }

    private data class Cached(val value: LauncherStatus, val savedAt: Long)
}
