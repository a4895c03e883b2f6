/*
 * Declares a suspending New Year awards fetch that returns the raw Retrofit response, leaving
 * success and body checks to callers.
 */
package com.norvavex.bronline.game.repository

import com.norvavex.bronline.game.model.remote.response.christmastree.ChristmasTreeAwardsResponse
import com.norvavex.bronline.game.repository.base.Repository

import retrofit2.Response

interface ChristmasTreeRepository : Repository {
    suspend fun getNewYearAwards() : Response<ChristmasTreeAwardsResponse>
}
