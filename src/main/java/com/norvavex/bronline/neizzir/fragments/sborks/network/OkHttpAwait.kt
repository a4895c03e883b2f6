/*
 * Suspends until an enqueued OkHttp call fails or responds, resuming with the IOException or the
 * response.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun Call.await(): Response =
	suspendCancellableCoroutine { cont ->

		enqueue(object : Callback {

			override fun onFailure(call: Call, e: IOException) {

				// Skips resuming once the coroutine is cancelled.
				if (!cont.isCancelled) {
					cont.resumeWithException(e)
				}

			}

			override fun onResponse(call: Call, response: Response) {

				// The caller must close the returned response.
				cont.resume(response)

			}

		})

		// Cancelling the coroutine also cancels the HTTP call.
		cont.invokeOnCancellation {
			try { cancel() } catch (_: Throwable) {}
		}

	}
