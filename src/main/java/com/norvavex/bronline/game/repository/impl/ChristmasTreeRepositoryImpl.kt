/*
 * Implements the awards repository by forwarding each call unchanged to the injected data source,
 * so any error handling happens there.
 */
package com.norvavex.bronline.game.repository.impl

import com.norvavex.bronline.game.model.remote.response.christmastree.ChristmasTreeAwardsResponse
import com.norvavex.bronline.game.repository.ChristmasTreeRepository
import com.norvavex.bronline.game.sources.remote.ChristmasTreeDataSource

import javax.inject.Inject

import retrofit2.Response

class ChristmasTreeRepositoryImpl @Inject constructor(
    private val christmasTreeDataSource: ChristmasTreeDataSource
): ChristmasTreeRepository {
    /**
     * Adds no caching or transformation; status and body pass through as received.
     */
    override suspend fun getNewYearAwards(): Response<ChristmasTreeAwardsResponse> {
        return christmasTreeDataSource.getNewYearAwards()
    }
}
