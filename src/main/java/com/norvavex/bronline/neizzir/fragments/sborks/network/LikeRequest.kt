package com.norvavex.bronline.neizzir.fragments.sborks.network

import okhttp3.Request
import okhttp3.RequestBody

/**
 * POST /like
 *  тело (RequestBody) строится один раз в [like] и переиспользуется для каждого адреса.
 */
internal class LikeRequest(private val body: RequestBody) : (String) -> Request {
    /**
     * The path is appended to base directly rather than through SborksApi.apiUrl.
     */
    override fun invoke(base: String): Request = Request.Builder()
        .url("$base/like")
        .post(body)
        .build()
}
