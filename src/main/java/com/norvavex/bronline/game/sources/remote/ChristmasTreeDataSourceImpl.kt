/*
 * Fetches the New Year awards through the shared DataService API instance on an injected I/O
 * dispatcher. Exceptions thrown during the call are caught and returned as a synthetic error
 * Response instead of propagating.
 */
package com.norvavex.bronline.game.sources.remote

import com.norvavex.bronline.game.gui.providers.IoDispatcher
import com.norvavex.bronline.game.model.remote.response.christmastree.ChristmasTreeAwardsResponse
import com.norvavex.bronline.launcher.network.DataService

import javax.inject.Inject

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody

import retrofit2.Response

class ChristmasTreeDataSourceImpl @Inject constructor(
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher
): ChristmasTreeDataSource {
    override suspend fun getNewYearAwards(): Response<ChristmasTreeAwardsResponse> {
        return try {
            // Runs the request on the injected I/O dispatcher whatever context the caller is in.
            withContext(ioDispatcher) {
                DataService.getInstance().apiService.getNewYearAwards()
            }

        } catch (e: Exception) {
            // A caught exception yields code 405, with the exception's toString as the error body,
            // labeled application/json.
            Response.error(
                405,
                e.toString().toResponseBody("application/json".toMediaType())
            )
        }
    }
}
