/*
 * Fetches the craft directory list through the shared DataService API client. It returns the raw
 * Retrofit Response, so callers check success and read the body themselves.
 */
package com.norvavex.bronline.game.gui.craftsystem.network

import com.norvavex.bronline.game.gui.craftsystem.data.CraftDirectoryObj
import com.norvavex.bronline.launcher.network.DataService
import retrofit2.Response

class CraftSystemDataSource {
    suspend fun getCraftDirectories(): Response<List<CraftDirectoryObj>> {
        return DataService.getInstance().apiService.getCraftDirectory()
    }
}
