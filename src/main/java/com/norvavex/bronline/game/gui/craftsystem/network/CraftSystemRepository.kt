/*
 * Abstracts where craft directories come from; callers suspend until the Retrofit Response is
 * ready.
 */
package com.norvavex.bronline.game.gui.craftsystem.network

import com.norvavex.bronline.game.gui.craftsystem.data.CraftDirectoryObj
import retrofit2.Response

interface CraftSystemRepository {
    suspend fun getCraftDirectories(): Response<List<CraftDirectoryObj>>
}
