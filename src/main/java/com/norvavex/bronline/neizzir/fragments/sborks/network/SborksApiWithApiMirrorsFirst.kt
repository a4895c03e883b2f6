/*
 * Runs withApiMirrorsAttempt on the first candidate index. An empty candidateIndexes list throws
 * IndexOutOfBoundsException.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import okhttp3.Request
import okhttp3.Response

internal suspend fun <T> withApiMirrorsFirst(candidateIndexes: List<Int>, build: (String) -> Request, handle: suspend (Response) -> T?, mutating: Boolean): SborksApi.ApiAttempt<T> {
    return withApiMirrorsAttempt(build, handle, mutating, candidateIndexes[0])
}
