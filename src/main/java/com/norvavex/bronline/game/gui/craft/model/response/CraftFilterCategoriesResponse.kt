/*
 * Gson maps the JSON array under categoriesFilters into this list of craft category filters.
 */
package com.norvavex.bronline.game.gui.craft.model.response

import com.google.gson.annotations.SerializedName

data class CraftFilterCategoriesResponse(
    @SerializedName("categoriesFilters")
    val listOfCraftCategoriesFilters: List<CraftJsonCategoryFilter> = listOf()
)
