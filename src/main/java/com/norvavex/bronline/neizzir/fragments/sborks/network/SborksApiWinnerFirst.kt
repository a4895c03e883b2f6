/*
 * Pairs an attempt result with the fixed index 0 and does not suspend.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

internal suspend fun <T> winnerFirst(result: SborksApi.ApiAttempt<T>): Pair<Int, SborksApi.ApiAttempt<T>> {
    return 0 to result
}
