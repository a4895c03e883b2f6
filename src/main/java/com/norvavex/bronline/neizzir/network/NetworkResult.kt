package com.norvavex.bronline.neizzir.network

/**
 * Terminal outcome of a network call: success or failure of all attempts.
 */
sealed class NetworkResult<out T> {
    /**
     * [endpoint] records which attempt answered and may be null; [source] tells where the
     * value came from. [stale] is true when a cached copy is served instead of fresh
     * network data.
     */
    data class Success<T>(
        val value: T,
        val endpoint: Endpoint?,
        val source: NetworkSource,
        val stale: Boolean = false,
    ) : NetworkResult<T>()

    /** Every attempt failed. [errors] is the ordered chain. */
    data class Failure(
        val errors: List<String>,
        val cause: Throwable? = null,
    ) : NetworkResult<Nothing>()

    companion object {
        /** A cached copy still inside its freshness window. */
        fun <T> Fresh(value: T): Success<T> = Success(value, null, NetworkSource.CACHE)

        /** A cached copy served after every attempt failed. */
        fun <T> StaleFallback(value: T): Success<T> = Success(value, null, NetworkSource.STALE_CACHE, stale = true)
    }
}
