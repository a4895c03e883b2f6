/*
 * Routes any uncaught coroutine exception that reaches this handler to Firebase Crashlytics as a
 * recorded exception, instead of letting it go to the default handling.
 */
package com.norvavex.bronline.game.core.viewModel

import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class CrashlyticsExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The coroutine context is ignored and nothing is rethrown after recording.
        FirebaseCrashlytics.getInstance().recordException(exception)
    }
}
