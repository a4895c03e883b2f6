/*
 * Rebuilds weapon JSON documents of the form {"weapons":[...]} so that the stock data supplies
 * every field and only a fixed set of editable numeric values carries over from a candidate or a
 * compact override map. migrate walks the stock weapon array, matches candidates and overrides by
 * uniqueName, and copies their editable values onto a fresh copy of each stock weapon.
 * extractOverrides goes the other way, writing a {"weapons":{name:{key:value}}} object that
 * parseOverrides reads back in. isCompatible runs migrate and compares the result structurally, so
 * a candidate passes only when migration would leave it unchanged.
 */
package com.norvavex.bronline.neizzir.fragments.weapon

import org.json.JSONArray
import org.json.JSONObject

object WeaponJsonCompatibility {
    /**
     * These keys are written back as doubles, while editableIntKeys values are truncated with
     * toInt, so a candidate flags value of 3.9 becomes 3.
     */
    private val editableNumberKeys = setOf(
        "accuracy",
        "moveSpeed",
        "range",
        "firingRate",
        "radius",
        "projectileSpeed",
        "speed",
        "lifespan",
        "spread"
    )
    private val editableIntKeys = setOf("animBreakout", "flags")
    /**
     * extractOverrides walks this union, so a new editable key must go into one of the two sets
     * above to be handled by both export and migrate.
     */
    private val editableKeys = editableNumberKeys + editableIntKeys

    /**
     * Migrates a saved/manual candidate over a fresh stock weapon template.
     * Only known editable fields are copied; new stock fields always win.
     */
    fun migrate(stockJson: String, candidateJson: String?, overridesJson: String? = null): String {
        // The stock input is parsed outside any try, so malformed stock JSON, a missing "weapons"
        // array or a stock weapon without uniqueName throws to the caller, whereas bad candidate
        // or override input falls back to an empty map.
        val stock = JSONObject(stockJson)
        val stockWeapons = stock.getJSONArray("weapons")
        val candidates = parseWeaponArray(candidateJson)
        val overrides = parseOverrides(overridesJson)

        val migratedWeapons = JSONArray()
        for (index in 0 until stockWeapons.length()) {
            val freshWeapon = stockWeapons.getJSONObject(index)
            val uniqueName = freshWeapon.getString("uniqueName")
            // Round-tripping through a string gives an independent copy, so the puts below never
            // modify the stock array entries.
            val migratedWeapon = JSONObject(freshWeapon.toString())
            copyEditableValues(migratedWeapon, candidates[uniqueName])
            // Overrides are applied after the candidate, so for a key present in both, the
            // override value ends up in the result.
            copyEditableValues(migratedWeapon, overrides[uniqueName])
            migratedWeapons.put(migratedWeapon)
        }

        // Only "weapons" is replaced, so every other top-level field comes from stock; the output
        // is indented by two spaces.
        return JSONObject(stock.toString())
            .put("weapons", migratedWeapons)
            .toString(2)
    }

    /**
     * Extracts a compact diff of the editable values per weapon; when stock
     * JSON is given, values equal to stock are left out.
     */
    fun extractOverrides(weaponJson: String, stockJson: String? = null): String {
        val editedWeapons = JSONObject(weaponJson).getJSONArray("weapons")
        val stockWeapons = parseWeaponArray(stockJson)
        val compact = JSONObject()
        val weapons = JSONObject()

        for (index in 0 until editedWeapons.length()) {
            val weapon = editedWeapons.getJSONObject(index)
            val uniqueName = weapon.optString("uniqueName")
            if (uniqueName.isEmpty()) continue

            val values = JSONObject()
            for (key in editableKeys) {
                val editedValue = weapon.opt(key)
                val stockValue = stockWeapons[uniqueName]?.opt(key)
                // Numbers compare by double value, so 5 and 5.0 count as equal to stock. If
                // stockJson is non-null but unparseable, stockValue is always null, and only keys
                // missing from the edited weapon are skipped.
                if (stockJson != null && jsonEquals(editedValue, stockValue)) continue
                // Only finite numbers are exported; strings and booleans are left out even when
                // they differ from stock.
                if (editedValue is Number && !editedValue.toDouble().isInfinite() && !editedValue.toDouble().isNaN()) {
                    values.put(key, editedValue)
                }
            }
            // Weapons with no remaining values are omitted, so an unchanged document yields
            // {"weapons":{}}.
            if (values.length() > 0) weapons.put(uniqueName, values)
        }

        return compact.put("weapons", weapons).toString()
    }

    /**
     * Returns true only when the candidate has the same weapons in the same order and stock values
     * in every non-editable field; any parse failure gives false.
     */
    fun isCompatible(stockJson: String, candidateJson: String): Boolean {
        return try {
            val candidate = JSONObject(candidateJson)
            val migrated = JSONObject(migrate(stockJson, candidateJson))
            jsonEquals(candidate, migrated)
        } catch (_: Exception) {
            false
        }
    }

    fun jsonEquals(firstJson: String, secondJson: String): Boolean {
        return try {
            jsonEquals(JSONObject(firstJson), JSONObject(secondJson))
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Non-object entries and empty names are skipped, a later duplicate name replaces an earlier
     * one, and any parse error returns an empty map.
     */
    private fun parseWeaponArray(json: String?): Map<String, JSONObject> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            val weapons = JSONObject(json).getJSONArray("weapons")
            buildMap {
                for (index in 0 until weapons.length()) {
                    val weapon = weapons.optJSONObject(index) ?: continue
                    val uniqueName = weapon.optString("uniqueName")
                    if (uniqueName.isNotEmpty()) put(uniqueName, weapon)
                }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Reads the object form written by extractOverrides, skipping names whose value is not an
     * object.
     */
    private fun parseOverrides(json: String?): Map<String, JSONObject> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            val weapons = JSONObject(json).getJSONObject("weapons")
            buildMap {
                val names = weapons.keys()
                while (names.hasNext()) {
                    val name = names.next()
                    val values = weapons.optJSONObject(name) ?: continue
                    put(name, values)
                }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Only keys the target already has are written, so a source cannot add fields that the stock
     * weapon lacks.
     */
    private fun copyEditableValues(target: JSONObject, source: JSONObject?) {
        if (source == null) return
        for (key in editableNumberKeys) {
            if (!target.has(key)) continue
            val value = source.opt(key)
            if (value is Number && !value.toDouble().isInfinite() && !value.toDouble().isNaN()) {
                target.put(key, value.toDouble())
            }
        }
        for (key in editableIntKeys) {
            if (!target.has(key)) continue
            val value = source.opt(key)
            if (value is Number && !value.toDouble().isInfinite() && !value.toDouble().isNaN()) {
                target.put(key, value.toInt())
            }
        }
    }

    /**
     * Objects must have identical key sets, in any order, with equal values; arrays are compared
     * position by position. JSONObject.NULL equals only itself, and numbers compare by double
     * value, so 1 equals 1.0.
     */
    private fun jsonEquals(first: Any?, second: Any?): Boolean {
        if (first === JSONObject.NULL || second === JSONObject.NULL) {
            return first === JSONObject.NULL && second === JSONObject.NULL
        }
        return when {
            first is JSONObject && second is JSONObject -> {
                val firstKeys = first.keys().asSequence().toSet()
                val secondKeys = second.keys().asSequence().toSet()
                firstKeys == secondKeys && firstKeys.all { key -> jsonEquals(first.opt(key), second.opt(key)) }
            }
            first is JSONArray && second is JSONArray -> {
                first.length() == second.length() &&
                    (0 until first.length()).all { index -> jsonEquals(first.opt(index), second.opt(index)) }
            }
            first is Number && second is Number -> first.toDouble() == second.toDouble()
            else -> first == second
        }
    }
}
