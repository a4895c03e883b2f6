/*
 * Implements the repository by delegating to a CraftSystemDataSource, which is created lazily on
 * the first fetch and reused for later calls.
 */
package com.norvavex.bronline.game.gui.craftsystem.network

import com.norvavex.bronline.game.gui.craftsystem.data.CraftDirectoryObj
import retrofit2.Response

class CraftSystemRepositoryImpl: CraftSystemRepository {

    private val craftSystemDataSource by lazy { CraftSystemDataSource() }

    override suspend fun getCraftDirectories(): Response<List<CraftDirectoryObj>> {
        return craftSystemDataSource.getCraftDirectories()
    }
}
