/*
 * Hides the remote awards call behind a suspending interface that returns Retrofit's Response
 * wrapper.
 */
package com.norvavex.bronline.game.sources.remote

import com.norvavex.bronline.game.model.remote.response.christmastree.ChristmasTreeAwardsResponse

import retrofit2.Response

interface ChristmasTreeDataSource {
    suspend fun getNewYearAwards() : Response<ChristmasTreeAwardsResponse>
}
