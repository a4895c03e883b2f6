/*
 * Declares the Retrofit interface for the game's JSON catalogue files and builds instances of it
 * against the main or the backup base URL. Every call is a suspend function returning the raw
 * Response, so callers check the status and the body themselves. Gson maps each file onto the
 * named types. Small wrapper classes are used where a file's top level is an object holding a
 * list.
 */
package com.norvavex.bronline.launcher.network

import com.norvavex.bronline.game.gui.craftsystem.data.CraftDirectoryObj
import com.norvavex.bronline.game.gui.donate.data.CarColorItem
import com.norvavex.bronline.game.gui.donate.data.DonateItem
import com.norvavex.bronline.game.gui.familySystem.data.FamilySystemList
import com.norvavex.bronline.game.model.remote.response.christmastree.ChristmasTreeAwardsResponse
import com.norvavex.bronline.game.gui.inventory.data.InvItems
import com.norvavex.bronline.game.gui.smiEditor.data.SmiEditorBodyObj
import com.norvavex.bronline.game.gui.smiEditor.data.SmiList
import com.norvavex.bronline.game.gui.socialAction.data.SocialInteraction
import com.norvavex.bronline.game.gui.tuning.data.TuneGuiScreenObj
import com.norvavex.bronline.game.gui.tuning.data.TuneObj
import com.norvavex.bronline.game.gui.tuning.data.TuneVinylsObj
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/** The game's JSON catalogues, loaded once by the game activity. */
interface Api {
    /**
     * Relative paths resolve against the base URL, so main() and backup() fetch the same files
     * from different hosts.
     */
    @GET("catalog/donate.json") suspend fun getDonateItems(): Response<DonateItemsResponse>
    @GET("catalog/car_colors.json") suspend fun getCarColors(): Response<List<CarColorItem>>
    @GET("catalog/black_pass.json") suspend fun getBlackPassItems(): Response<BlackPassItems>
    @GET("catalog/smi_list.json") suspend fun getSmiList(): Response<SmiList>
    @GET("catalog/smi_editor_body.json") suspend fun getSmiEditorBody(): Response<List<SmiEditorBodyObj>>
    @GET("catalog/tune_items.json") suspend fun getTuneItems(): Response<TuneItemsResponse>
    @GET("catalog/tune_screens.json") suspend fun getTuneScreens(): Response<List<TuneGuiScreenObj>>
    @GET("catalog/tune_vinyls.json") suspend fun getTuneVinyls(): Response<List<TuneVinylsObj>>
    @GET("catalog/items.json") suspend fun getItems(): Response<ItemsResponse>
    @GET("catalog/social_list.json") suspend fun getSocialList(): Response<SocialListResponse>
    @GET("catalog/family_system.json") suspend fun getFamilySystemList(): Response<FamilySystemList>
    @GET("catalog/craft_directory.json") suspend fun getCraftDirectory(): Response<List<CraftDirectoryObj>>
    @GET("catalog/new_year_awards.json") suspend fun getNewYearAwards(): Response<ChristmasTreeAwardsResponse>

    companion object {
        /** The catalogue servers; with the stub setting NetworkRuntime sends them to this machine. */
        private const val MAIN_URL = "https://catalog.example/"
        private const val BACKUP_URL = "https://catalog-backup.example/"

        // Each call builds a fresh Retrofit instance and Api proxy over the shared NetworkRuntime
        // client.
        fun main(): Api = create(MAIN_URL)

        fun backup(): Api = create(BACKUP_URL)

        // Retrofit requires the base URL to end in a slash so the relative catalog paths are
        // appended; both constants do.
        private fun create(baseUrl: String): Api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(NetworkRuntime.apiClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Api::class.java)
    }
}

/**
 * Gson matches the JSON key array to this property by name, so renaming the property breaks
 * parsing.
 */
data class DonateItemsResponse(val array: List<DonateItem>)

/**
 * Parsed by name from the file's array key, like DonateItemsResponse.
 */
data class TuneItemsResponse(val array: List<TuneObj>)

/**
 * The file's list must sit under the key arrayItems for Gson to fill this field.
 */
data class ItemsResponse(val arrayItems: List<InvItems>)

/**
 * The file's list must sit under the key arraySocialInteraction for Gson to fill this field.
 */
data class SocialListResponse(val arraySocialInteraction: List<SocialInteraction>)
