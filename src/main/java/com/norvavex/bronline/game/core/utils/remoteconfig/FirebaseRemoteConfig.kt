/*
 * Fetches and activates remote config values and reports the outcome through a status callback,
 * retrying only when Firebase throttles the fetch. fetchRemoteConfig starts the request, and its
 * completion listener sends SUCCESS whether or not new values were activated. It sends ERROR for
 * any other failure, and passes a throttled failure to handleTimeout. handleTimeout waits in the
 * caller's scope and calls fetchRemoteConfig again with a higher retry count, so the two recurse
 * until a non-throttled result or the retry limit.
 */
package com.norvavex.bronline.game.core.utils.remoteconfig

import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException
import com.google.firebase.remoteconfig.remoteConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wait before each retry, in milliseconds.
 */
const val RETRY_FETCH_REMOTE_CONFIG_DELAY = 3000L
const val MAX_RETRY_COUNT = 3

fun fetchRemoteConfig(
    scope: CoroutineScope,
    retryCount: Int = 0,
    callback: (status: FirebaseRemoteConfigStatusEnum) -> Unit
) {
    Firebase.remoteConfig.fetchAndActivate()
        .addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // task.result is true only when fetched values were newly activated; the caller
                // gets SUCCESS either way.
                val updated = task.result
                if (updated) {
                    crashlyticsLog(message = "FirebaseRemoteConfig fetch and activate succeeded")
                    callback(FirebaseRemoteConfigStatusEnum.SUCCESS)
                } else {
                    crashlyticsLog(message = "FirebaseRemoteConfig fetch succeeded, no new values activated")
                    callback(FirebaseRemoteConfigStatusEnum.SUCCESS)
                }
            } else {
                // Only throttling is retried; any other failure ends the chain with ERROR at once.
                if (task.exception is FirebaseRemoteConfigFetchThrottledException) {
                    crashlyticsLog(
                        message = "FirebaseRemoteConfig fetch throttled: ${task.exception?.localizedMessage}"
                    )
                    handleTimeout(scope = scope, retryCount = retryCount, callback = callback)
                } else {
                    crashlyticsLog(
                        message = "FirebaseRemoteConfig fetch failed: ${task.exception?.localizedMessage ?: ""}"
                    )
                    callback(FirebaseRemoteConfigStatusEnum.ERROR)
                }
            }
        }
}

fun handleTimeout(
    scope: CoroutineScope,
    retryCount: Int,
    callback: (status: FirebaseRemoteConfigStatusEnum) -> Unit
) {
    // retryCount 0, 1 and 2 each schedule another fetch, so a chain that stays throttled makes
    // four fetches before retryCount 3 reports ERROR.
    if (retryCount < MAX_RETRY_COUNT) {
        crashlyticsLog(message = "FirebaseRemoteConfig fetch timeout occurred, retrying... Attempt ${retryCount + 1}")
        // The wait and the next fetch run on the main dispatcher inside the given scope, so if
        // that scope is cancelled the retry stops and the callback is not called.
        scope.launch(Dispatchers.Main) {
            delay(timeMillis = RETRY_FETCH_REMOTE_CONFIG_DELAY)
            fetchRemoteConfig(scope = scope, retryCount = retryCount + 1, callback = callback)
        }
    } else {
        crashlyticsLog(message = "fetchRemoteConfig : Failed to fetch configuration after $MAX_RETRY_COUNT attempts")
        callback(FirebaseRemoteConfigStatusEnum.ERROR)
    }
}
