package com.norvavex.bronline.neizzir.fragments.sborks.network

import okhttp3.Response

/** Ответ на POST /like не разбирается. */
internal class LikeResponse : suspend (Response) -> Unit {
    /**
     * Nothing is read from the response, so its body stays unconsumed here.
     */
    override suspend fun invoke(response: Response) = Unit
}
