/*
 * Fetches a pack's info.json through the shared network router and reports either the parsed
 * AccessoryInfo or an IOException to the callback. The request uses a last-known-good cache keyed
 * per pack, and its validator rejects bytes that fail strict parsing. Because the result carries
 * only raw bytes, they are parsed again afterwards. A non-success result, a null value and a parse
 * error all collapse into the same failure.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import com.norvavex.bronline.neizzir.fragments.custom.util.AccessoryInfo
import com.norvavex.bronline.neizzir.network.CachePolicy
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime

import java.io.IOException

import kotlin.text.Charsets

internal suspend fun requestAccessoryInfo(packId: String, callback: (Result<AccessoryInfo>) -> Unit) {
    // For packId "hats", the path ends in accessories/hats/info.json and the cache key is
    // accessories-info:hats, so each pack keeps its own cached copy.
    val result = NetworkRuntime.router.getBytes(
        group = EndpointGroup.KOLSON,
        path = "/api/fetch_file/accessories/$packId/info.json",
        cachePolicy = CachePolicy.LastKnownGood("accessories-info:$packId"),
        // Only accept a response that parses into a complete AccessoryInfo
        validator = { bytes ->
            try {
                AccessoryInfo.parseRequired(String(bytes, Charsets.UTF_8))
                true
            } catch (_: Throwable) {
                false
            }
        }
    )
    // Only a Success value is read as bytes and reparsed; every other outcome leaves info null.
    val info = ((result as? NetworkResult.Success<*>)?.value as ByteArray?)?.let {
        try {
            AccessoryInfo.parseRequired(String(it, Charsets.UTF_8))
        } catch (_: Throwable) {
            null
        }
    }
    if (info != null) {
        callback(Result.success(info))
    } else {
        callback(Result.failure(IOException("info.json не найден")))
    }
}
