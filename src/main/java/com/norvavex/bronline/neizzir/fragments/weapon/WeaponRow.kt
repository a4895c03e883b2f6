/*
 * Models a weapon data line as either raw text or a mutable list of tokens addressed by fixed
 * column positions. GunLine reads columns through typed properties that fall back to empty text or
 * zero when a token is missing or unparsable, and writes values back as strings. asLine rejoins
 * the tokens with single spaces.
 */
package com.norvavex.bronline.neizzir.fragments.weapon

/**
 * One line of the weapon data: either a gun definition split into tokens
 * or any other line kept as plain text.
 */
sealed class WeaponRow {

    /** Any line that is not a gun definition, kept as-is. */
    data class PlainLine(val text: String) : WeaponRow()

    /**
     * The setters mutate the given list in place, so any other holder of the same list sees every
     * change.
     */
    data class GunLine(val tokens: MutableList<String>) : WeaponRow() {
        /**
         * These are zero-based column positions in tokens; several, such as the model and loop
         * columns, have no property below and are reached only through tokens directly.
         */
        companion object {
            const val IDX_MARKER = 0
            const val IDX_NAME = 1
            const val IDX_FIRE_TYPE = 2
            const val IDX_TARGET_RANGE = 3
            const val IDX_WEAPON_RANGE = 4
            const val IDX_MODEL1 = 5
            const val IDX_MODEL2 = 6
            const val IDX_SLOT = 7
            const val IDX_ASSOC_GROUP = 8
            const val IDX_AMMO_CLIP = 9
            const val IDX_DAMAGE = 10
            const val IDX_FIRE_OFFSET_X = 11
            const val IDX_FIRE_OFFSET_Y = 12
            const val IDX_FIRE_OFFSET_Z = 13
            const val IDX_SKILL_LEVEL = 14
            const val IDX_SKILL_STAT = 15
            const val IDX_ACCURACY = 16
            const val IDX_MOVE_SPEED = 17
            const val IDX_LOOP1_START = 18
            const val IDX_LOOP1_END = 19
            const val IDX_LOOP1_FIRE = 20
            const val IDX_LOOP2_START = 21
            const val IDX_LOOP2_END = 22
            const val IDX_LOOP2_FIRE = 23
            const val IDX_BREAKOUT_TIME = 24
            const val IDX_FLAGS = 25
            const val IDX_SPEED = 26
            const val IDX_RADIUS = 27
            const val IDX_LIFESPAN = 28
            const val IDX_SPREAD = 29
        }

        /**
         * The name and fireType setters only replace an existing token and do nothing on a shorter
         * list, whereas the numeric setters pad the list first.
         */
        var name: String
            get() = tokens.getOrElse(IDX_NAME) { "" }
            set(v) { if (tokens.size > IDX_NAME) tokens[IDX_NAME] = v }

        var fireType: String
            get() = tokens.getOrElse(IDX_FIRE_TYPE) { "" }
            set(v) { if (tokens.size > IDX_FIRE_TYPE) tokens[IDX_FIRE_TYPE] = v }

        /**
         * Missing or unparsable tokens read as 0f; writing uses Float.toString, so 2f is stored as
         * "2.0".
         */
        var targetRange: Float
            get() = tokens.getOrNull(IDX_TARGET_RANGE)?.toFloatOrNull() ?: 0f
            set(v) { ensureSize(IDX_TARGET_RANGE); tokens[IDX_TARGET_RANGE] = v.toString() }

        var weaponRange: Float
            get() = tokens.getOrNull(IDX_WEAPON_RANGE)?.toFloatOrNull() ?: 0f
            set(v) { ensureSize(IDX_WEAPON_RANGE); tokens[IDX_WEAPON_RANGE] = v.toString() }

        var ammoClip: Int
            get() = tokens.getOrNull(IDX_AMMO_CLIP)?.toIntOrNull() ?: 0
            set(v) { ensureSize(IDX_AMMO_CLIP); tokens[IDX_AMMO_CLIP] = v.toString() }

        var damage: Int
            get() = tokens.getOrNull(IDX_DAMAGE)?.toIntOrNull() ?: 0
            set(v) { ensureSize(IDX_DAMAGE); tokens[IDX_DAMAGE] = v.toString() }

        var accuracy: Float
            get() = tokens.getOrNull(IDX_ACCURACY)?.toFloatOrNull() ?: 0f
            set(v) { ensureSize(IDX_ACCURACY); tokens[IDX_ACCURACY] = v.toString() }

        var moveSpeed: Float
            get() = tokens.getOrNull(IDX_MOVE_SPEED)?.toFloatOrNull() ?: 0f
            set(v) { ensureSize(IDX_MOVE_SPEED); tokens[IDX_MOVE_SPEED] = v.toString() }

        /**
         * The value is stored and returned as raw text with no hex parsing, and a missing column
         * reads as "0".
         */
        var flagsHex: String
            get() = tokens.getOrElse(IDX_FLAGS) { "0" }
            set(v) { ensureSize(IDX_FLAGS); tokens[IDX_FLAGS] = v }

        /**
         * Pads the list with "0" tokens until index exists; on a three-token line, setting damage
         * adds eight tokens so that index 10 can be written.
         */
        private fun ensureSize(index: Int) {
            while (tokens.size <= index) tokens.add("0")
        }

        /**
         * Padding added by the setters appears in the output as extra "0" columns.
         */
        fun asLine(): String = tokens.joinToString(" ")
    }
}
