package com.norvavex.bronline.neizzir.fragments.sborks.network

import kotlinx.coroutines.Deferred

/**
 * Waits for the result of the first mirror attempt.
 */
private suspend fun earlyAwait(first: Deferred<Any?>): Any? = first.await()
