package com.norvavex.bronline.neizzir.network

/** Where a [NetworkResult.Success] value came from. */
enum class NetworkSource {
    /** Fetched from an endpoint just now. */
    NETWORK,

    /** The last-good copy, still inside its freshness window. */
    CACHE,

    /** The last-good copy, served because every endpoint failed. */
    STALE_CACHE,
}
