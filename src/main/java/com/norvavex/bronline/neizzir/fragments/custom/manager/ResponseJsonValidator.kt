/*
 * A predicate over raw response bytes that decodes them as UTF-8 and reports whether they parse as
 * a JSON object.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Проверка: тело ответа парсится как JSON. */
private class ResponseJsonValidator(
    private val scope: CoroutineScope,
) : (ByteArray) -> Boolean {
    /**
     * Empty input or a top-level JSON array fails JSONObject parsing, so the result is false.
     */
    override fun invoke(bytes: ByteArray): Boolean =
        runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.isSuccess
}
