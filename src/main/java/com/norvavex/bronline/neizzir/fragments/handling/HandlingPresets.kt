/*
 * Holds a fixed catalog of handling presets, each with an id, a Russian title and description, and
 * an ordered list of column changes. Three private helpers build those changes: a Scale carries a
 * factor, a Shift carries a signed delta, and a Fixed carries a literal string for one
 * HandlingColumn. The list is built once, when the object is first used, and is never modified.
 * supports() checks a vehicle type, ignoring case, against a small set of excluded types.
 */
package com.norvavex.bronline.neizzir.fragments.handling

internal object HandlingPresets {

    /**
     * Each helper returns one change bound to a single column, which keeps the preset table below
     * compact.
     */
    private fun scale(column: HandlingColumn, factor: Double) =
        HandlingPreset.Change.Scale(column, factor)

    private fun shift(column: HandlingColumn, delta: Double) =
        HandlingPreset.Change.Shift(column, delta)

    /**
     * The value is a string rather than a number, so non-numeric codes such as "R" for DRIVE_TYPE
     * fit the same change list.
     */
    private fun fixed(column: HandlingColumn, value: String) =
        HandlingPreset.Change.Fixed(column, value)

    /**
     * Presets can conflict on one column: drift sets ABS to "0" and brakes sets it to "1", while
     * drift and offroad set DRIVE_TYPE to "R" and "4". Shift deltas are signed, so offroad moves
     * SUSPENSION_LOWER by -0.08 and low moves it by +0.06.
     */
    val all: List<HandlingPreset> = listOf(
        HandlingPreset(
            "speed", "Скорость",
            "Максималка +25%, разгон +30%, меньше сопротивление воздуха",
            listOf(
                scale(HandlingColumn.MAX_VELOCITY, 1.25),
                scale(HandlingColumn.ACCELERATION, 1.30),
                scale(HandlingColumn.DRAG, 0.85),
            ),
        ),
        HandlingPreset(
            "launch", "Разгон",
            "Ускорение +60%, двигатель быстрее набирает обороты",
            listOf(
                scale(HandlingColumn.ACCELERATION, 1.60),
                scale(HandlingColumn.INERTIA, 0.6),
            ),
        ),
        HandlingPreset(
            "grip", "Цепкая",
            "Сцепление +25%, машину труднее сорвать в занос",
            listOf(
                scale(HandlingColumn.TRACTION_MULT, 1.25),
                scale(HandlingColumn.TRACTION_LOSS, 1.15),
            ),
        ),
        HandlingPreset(
            "drift", "Дрифт",
            "Задний привод, легче срыв в занос, больше угол поворота колёс",
            listOf(
                fixed(HandlingColumn.DRIVE_TYPE, "R"),
                scale(HandlingColumn.TRACTION_MULT, 0.85),
                scale(HandlingColumn.TRACTION_LOSS, 0.80),
                scale(HandlingColumn.STEERING_LOCK, 1.30),
                fixed(HandlingColumn.ABS, "0"),
            ),
        ),
        HandlingPreset(
            "brakes", "Тормоза",
            "Торможение +50%, включён ABS",
            listOf(
                scale(HandlingColumn.BRAKE_DECELERATION, 1.5),
                fixed(HandlingColumn.ABS, "1"),
            ),
        ),
        HandlingPreset(
            "offroad", "Внедорожник",
            "Полный привод, выше клиренс, жёстче подвеска",
            listOf(
                fixed(HandlingColumn.DRIVE_TYPE, "4"),
                shift(HandlingColumn.SUSPENSION_LOWER, -0.08),
                scale(HandlingColumn.SUSPENSION_FORCE, 1.15),
                scale(HandlingColumn.SUSPENSION_DAMPING, 1.15),
            ),
        ),
        HandlingPreset(
            "low", "Заниженная",
            "Ниже посадка и центр масс, жёстче подвеска",
            listOf(
                shift(HandlingColumn.SUSPENSION_LOWER, 0.06),
                shift(HandlingColumn.COM_Z, -0.10),
                scale(HandlingColumn.SUSPENSION_FORCE, 1.20),
            ),
        ),
        HandlingPreset(
            "stable", "Устойчивая",
            "Центр масс ниже, кузов труднее раскрутить и перевернуть",
            listOf(
                shift(HandlingColumn.COM_Z, -0.25),
                scale(HandlingColumn.TURN_MASS, 1.30),
            ),
        ),
        HandlingPreset(
            "heavy", "Тяжёлая",
            "Масса ×2, урон от столкновений вдвое меньше",
            listOf(
                scale(HandlingColumn.MASS, 2.0),
                scale(HandlingColumn.TURN_MASS, 2.0),
                scale(HandlingColumn.COLLISION_DAMAGE, 0.5),
            ),
        ),
    )

    /**
     * Only the input is lowercased before the lookup, so every entry here must stay lowercase.
     */
    private val unsupported = setOf("boat", "plane", "heli", "train", "trailer", "prtcrn", "craneof")

    /**
     * For example, "Boat" becomes "boat" and returns false, while an empty string or any type not
     * listed returns true.
     */
    fun supports(type: String): Boolean =
        type.lowercase() !in unsupported
}
