package com.norvavex.bronline.neizzir.network

/**
 * Cache behaviour for a network call.
 *
 * Only [LastKnownGood] and [NetworkOnly] are offered.
 */
sealed class CachePolicy {
    /** The last-good cache key, or null when nothing is cached. */
    val cacheKey: String?
        get() = (this as? LastKnownGood)?.key

    /** How long a cached copy is served without asking the network. */
    val freshnessWindowMs: Long
        get() = (this as? LastKnownGood)?.freshForMs ?: 0L

    /** No disk cache; every call goes to the wire. */
    data object NetworkOnly : CachePolicy()

    /**
     * Last Known Good: a successful fetch is kept under [key]; [freshForMs] is how long
     * that copy counts as fresh.
     */
    data class LastKnownGood(
        val key: String,
        val freshForMs: Long = 60_000L,
    ) : CachePolicy()
}
