/*
 * Turns an accessory JSON payload into a list of items sorted by id, and filters such a list by a
 * free-text query. parse accepts either a bare array or an object that wraps the array under one
 * of several keys. search re-sorts its input itself, so it does not depend on the list coming from
 * parse.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Locale

object AccessoriesInventory {

    fun parse(json: String): List<AccessoryInventoryItem> {
        if (json.isBlank()) return emptyList()

        val root = JSONTokener(json).nextValue()
        // A scalar root, such as a number or string, yields an empty list; malformed JSON throws
        // JSONException from the tokener.
        val array: JSONArray = when (root) {
            is JSONArray -> root
            is JSONObject -> {
                // Keys are tried in this order, and the first array found wins.
                root.optJSONArray("items")
                    ?: root.optJSONArray("accessories")
                    ?: root.optJSONArray("inventory")
                    ?: JSONArray()
            }
            else -> JSONArray()
        }

        val items = ArrayList<AccessoryInventoryItem>(array.length())
        for (i in 0 until array.length()) {
            val entry = array.optJSONObject(i) ?: continue
            val id = entry.optInt("id", -1)
            val name = entry.optString("name", "").trim()
            // "modelid" takes priority over "modelId"; if both are absent, the value is -1.
            val modelId = entry.optInt("modelid", entry.optInt("modelId", -1))
            val model = entry.optString("model", "").trim()
            val desc = entry.optString("desc", "").trim()
            // "accessoryPrice" takes priority over "price"; if both are absent, the price is 0.
            val price = entry.optLong("accessoryPrice", entry.optLong("price", 0L))
            // Entries without a non-negative id, a name or a model are dropped; a missing desc or
            // model id is tolerated.
            if (id < 0 || name.isBlank() || model.isBlank()) continue
            items.add(
                AccessoryInventoryItem(
                    id = id,
                    name = name,
                    modelId = modelId,
                    model = model,
                    desc = desc,
                    accessoryPrice = price
                )
            )
        }
        return items.sortedBy { it.id }
    }

    fun search(items: List<AccessoryInventoryItem>, query: String): List<AccessoryInventoryItem> {
        val sorted = items.sortedBy { it.id }
        // Numeric fields are matched as decimal substrings, so the query "12" matches id 120 or
        // price 5120; "-1" matches items without a model id.
        val normalizedQuery = normalize(query)
        if (normalizedQuery.isBlank()) return sorted

        return sorted.filter { item ->
            normalize(item.name).contains(normalizedQuery) ||
                item.id.toString().contains(normalizedQuery) ||
                item.modelId.toString().contains(normalizedQuery) ||
                normalize(item.model).contains(normalizedQuery) ||
                item.accessoryPrice.toString().contains(normalizedQuery)
        }
    }

    /**
     * Lowercases with the root locale, collapses whitespace runs to single spaces and trims, so "
     * Gold   Chain " becomes "gold chain".
     */
    private fun normalize(value: String): String {
        return value
            .lowercase(Locale.ROOT)
            .replace("\\s+".toRegex(), " ")
            .trim()
    }
}
