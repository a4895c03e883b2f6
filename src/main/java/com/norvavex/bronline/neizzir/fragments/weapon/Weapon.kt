/*
 * Holds one weapon's stats and animation data read from a JSON object, and writes them back to
 * JSON. fromJson reads the required keys with getters that throw if a key is missing, and reads
 * the rest with defaults. It also keeps the full input text in sourceJson. toJson takes one of two
 * paths: with that text, it rebuilds the original object and overwrites only a fixed set of keys
 * that are already in it, so other keys survive and no new keys are added; without it, it builds a
 * new object from every field.
 */
package com.norvavex.bronline.neizzir.fragments.weapon

import org.json.JSONArray
import org.json.JSONObject

/**
 * When sourceJson is set, only the fields listed in the first branch of toJson reach the output;
 * changes to other var fields, such as name, ammo or damage, are not written out.
 */
data class Weapon(
    val id: Int,
    val uniqueName: String,
    val modelId: Int,
    var name: String,
    val image: String,
    var weaponCategory: Int,
    var weaponSlot: String,
    val fireType: String,

    var range: Float,
    var radius: Float,
    var ammo: Int,
    var damage: Float,
    var firingRate: Float,
    var accuracy: Float,
    var moveSpeed: Float,
    var flags: Int,
    var speed: Float, // bullet speed
    var lifespan: Float,
    var spread: Float,
    var animGrpName: String,

    var animStand: List<Int>, // [Int, Int, Int]
    var animCrouch: List<Int>, // [Int, Int, Int]
    var animBreakout: Int,
    var fireOffset: List<Float>, // [Float, Float, Float]

    var ammoType: Int? = null,
    var sight: String? = null,
    val baseComboName: String? = null,

    private val sourceJson: String? = null
) {
    companion object {
        fun fromJson(json: JSONObject): Weapon {
            // A missing array gives three zeros, but a present array keeps its own length, so [4,
            // 5] gives two elements; an element that is not numeric throws from getInt.
            fun parseIntArray(array: JSONArray?): List<Int> = if (array == null) listOf(0, 0, 0) else (0 until array.length()).map { array.getInt(it) }
            // Elements are read as doubles and narrowed to Float; a missing array gives three
            // zeros.
            fun parseFloatArray(array: JSONArray?): List<Float> = if (array == null) listOf(0f, 0f, 0f) else (0 until array.length()).map { array.getDouble(it).toFloat() }

            // A missing id, uniqueName, modelId, image, weaponCategory, weaponSlot or fireType
            // throws a JSONException; a missing moveSpeed defaults to 1.0, other missing numbers
            // default to 0, and an ammoType of 0 or an empty sight or baseComboName becomes null.
            return Weapon(
                id = json.getInt("id"),
                uniqueName = json.getString("uniqueName"),
                modelId = json.getInt("modelId"),
                name = json.optString("name", ""),
                image = json.getString("image"),
                weaponCategory = json.getInt("weaponCategory"),
                weaponSlot = json.getString("weaponSlot"),
                fireType = json.getString("fireType"),

                range = json.optDouble("range", 0.0).toFloat(),
                radius = json.optDouble("radius", 0.0).toFloat(),
                ammo = json.optInt("ammo", 0),
                damage = json.optDouble("damage", 0.0).toFloat(),
                firingRate = json.optDouble("firingRate", 0.0).toFloat(),
                accuracy = json.optDouble("accuracy", 0.0).toFloat(),
                moveSpeed = json.optDouble("moveSpeed", 1.0).toFloat(),
                flags = json.optInt("flags", 0),
                speed = if (json.has("projectileSpeed")) {
                    // projectileSpeed wins when both keys exist: {"projectileSpeed": 5, "speed":
                    // 9} gives speed 5.
                    json.optDouble("projectileSpeed", 0.0).toFloat()
                } else {
                    json.optDouble("speed", 0.0).toFloat()
                },
                lifespan = json.optDouble("lifespan", 0.0).toFloat(),
                spread = json.optDouble("spread", 0.0).toFloat(),
                animGrpName = json.optString("animGrpName", ""),

                animStand = parseIntArray(json.optJSONArray("animStand")),
                animCrouch = parseIntArray(json.optJSONArray("animCrouch")),
                animBreakout = json.optInt("animBreakout", 0),
                fireOffset = parseFloatArray(json.optJSONArray("fireOffset")),

                ammoType = json.optInt("ammoType").takeIf { it != 0 },
                sight = json.optString("sight").takeIf { it.isNotEmpty() },
                baseComboName = json.optString("baseComboName").takeIf { it.isNotEmpty() },

                sourceJson = json.toString()
            )
        }
    }

    fun toJson(): JSONObject {
        val source = sourceJson
        if (source != null) {
            // The object is parsed again from the stored text on each call, so each result is a
            // separate object.
            return JSONObject(source).apply {
                putIfPresent("accuracy", accuracy)
                putIfPresent("moveSpeed", moveSpeed)
                putIfPresent("range", range)
                putIfPresent("firingRate", firingRate)
                putIfPresent("radius", radius)
                // speed goes to both keys if both exist, so the two end up with the same value.
                putIfPresent("projectileSpeed", speed)
                putIfPresent("speed", speed)
                putIfPresent("lifespan", lifespan)
                putIfPresent("spread", spread)
                putIfPresent("animBreakout", animBreakout)
                putIfPresent("flags", flags)
            }
        }

        return JSONObject().apply {
            put("id", id)
            put("uniqueName", uniqueName)
            put("modelId", modelId)
            // An empty name is left out, which fromJson reads back as its default "".
            if (name.isNotEmpty()) put("name", name)
            put("image", image)
            put("weaponCategory", weaponCategory)
            put("weaponSlot", weaponSlot)
            put("fireType", fireType)

            put("range", range)
            put("radius", radius)
            put("ammo", ammo)
            put("damage", damage)
            put("firingRate", firingRate)
            put("accuracy", accuracy)
            put("moveSpeed", moveSpeed)
            put("flags", flags)
            // Written only as projectileSpeed, the key fromJson checks first, so the value reads
            // back the same.
            put("projectileSpeed", speed)
            put("lifespan", lifespan)
            put("spread", spread)
            put("animGrpName", animGrpName)

            put("animStand", JSONArray(animStand))
            put("animCrouch", JSONArray(animCrouch))
            put("animBreakout", animBreakout)
            // Floats are widened to doubles for the JSON array.
            put("fireOffset", JSONArray(fireOffset.map { it.toDouble() }))

            // Null optional fields are left out, and fromJson maps their absence back to null.
            ammoType?.let { put("ammoType", it) }
            sight?.let { put("sight", it) }
            baseComboName?.let { put("baseComboName", it) }
        }
    }

    /**
     * Overwrites a key only if the object already has it; it never adds a key.
     */
    private fun JSONObject.putIfPresent(name: String, value: Any) {
        if (has(name)) put(name, value)
    }
}
