/*
 * Pairs an attempt result with the fixed index 1 and does not suspend.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

internal suspend fun <T> winnerSecond(result: SborksApi.ApiAttempt<T>): Pair<Int, SborksApi.ApiAttempt<T>> {
    return 1 to result
}
