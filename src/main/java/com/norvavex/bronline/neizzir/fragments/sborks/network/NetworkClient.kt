/*
 * Exposes the shared API and download OkHttp clients from NetworkRuntime, read on each access
 * rather than cached.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import com.norvavex.bronline.neizzir.network.NetworkRuntime
import okhttp3.OkHttpClient

/**
 * HTTP client holder for sbork flows.
 */
object NetworkClient {
    val client: OkHttpClient
        get() = NetworkRuntime.apiClient
    val downloadClient: OkHttpClient
        get() = NetworkRuntime.downloadClient
}
