package com.norvavex.bronline.neizzir.fragments.sborks.network

import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Проверка наличия ресурса на content-зеркалах (группа KOLSON).
 *
 * true только при успешном ответе роутера, всё остальное — false.
 */
suspend fun contentExists(relativePath: String): Boolean {
    return withContext(Dispatchers.IO) {
        // Leading slashes collapse into one, so "a/b" and "//a/b" both query "/a/b".
        val result = NetworkRuntime.router
            .resourceExists(EndpointGroup.KOLSON, "/${relativePath.trimStart('/')}")
        // Errors and absence both give false.
        result is NetworkResult.Success
    }
}
