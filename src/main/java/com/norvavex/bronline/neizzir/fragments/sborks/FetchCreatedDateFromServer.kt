/*
 * Downloads a folder's settings.cfg through the shared network router and pulls the raw CreatedAt
 * value out of it. The value comes back as an unparsed string, and any non-success result gives
 * null.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import android.net.Uri
import com.norvavex.bronline.neizzir.network.CachePolicy
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.norvavex.bronline.neizzir.fragments.sborks.network.SborksApi

/**
 * Fetches createdDate from the server's NEIZZIR/settings.cfg
 */
internal suspend fun SborksApi.fetchCreatedDate(folderName: String): String? {
    // Square brackets are allowed to stay unencoded, while spaces become %20, so "A B" is sent as
    // "A%20B".
    val encodedFolderName = Uri.encode(folderName, "[]")
    // The cache key uses the raw folder name, so each folder keeps its own last-known-good copy.
    val cacheScope = "sborks-settings:$folderName"

    return when (
        val fetched = NetworkRuntime.router.getBytes(
            group = EndpointGroup.KOLSON,
            path = "/download2/$encodedFolderName/NEIZZIR/settings.cfg",
            cachePolicy = CachePolicy.LastKnownGood(cacheScope),
            validator = { payload ->
                payload.isNotEmpty()
            },
        )
    ) {
        is NetworkResult.Success -> {
            // Only the first matching line is used. For example, "CreatedAt:  x " yields "x", and
            // a file with no such line yields null.
            fetched.value
                ?.toString(Charsets.UTF_8)
                ?.lineSequence()
                ?.firstOrNull { it.startsWith("CreatedAt:") }
                ?.substringAfter("CreatedAt:")
                ?.trim()
        }

        else -> null
    }
}
