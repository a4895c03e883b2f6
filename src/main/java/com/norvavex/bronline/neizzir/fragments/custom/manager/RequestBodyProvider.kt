/*
 * A supplier that turns a prepared JSON string into an OkHttp request body, using the manager's
 * jsonMediaType each time it is invoked.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Тело запроса из готовой JSON-строки. */
private class RequestBodyProvider(
    private val payload: String,
    private val manager: ModelsManager,
) : () -> RequestBody {
    override fun invoke(): RequestBody =
        payload.toRequestBody(manager.jsonMediaType)
}
