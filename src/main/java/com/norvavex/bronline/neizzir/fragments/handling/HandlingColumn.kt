/*
 * Describes each editable column of a handling.cfg vehicle row as an enum constant carrying its
 * index, letter, config code, Russian title and hint, group, value kind, and either numeric bounds
 * or a fixed list of choices. User text goes first through normalize, then validate, whose null
 * result means accepted, and same decides whether a value really differs from another.
 * HandlingComposer walks the constants in declaration order with this normalize, same and validate
 * sequence when comparing drift or imported rows with stock.
 */
package com.norvavex.bronline.neizzir.fragments.handling

import java.math.BigDecimal

/**
 * FRONT_LIGHTS and REAR_LIGHTS share this list; each pair holds the stored value first and the
 * shown label second, and validate checks only the first.
 */
private val LIGHTS = listOf(
    "0" to "Длинные",
    "1" to "Малые",
    "2" to "Большие",
    "3" to "Высокие",
)

/**
 * min and max default to 0.0 and are read only by rangeError and getRangeText, which use them just
 * for DECIMAL and INTEGER, so HEX and CHOICE constants leave them unset; choices is read only for
 * CHOICE.
 */
enum class HandlingColumn(
    val index: Int,
    val letter: String,
    val code: String,
    val title: String,
    val hint: String,
    val group: HandlingGroup,
    val kind: HandlingKind,
    val min: Double = 0.0,
    val max: Double = 0.0,
    val choices: List<Pair<String, String>> = emptyList()
) {
    // Declaration order, not index, sets the order of values(): the two flag columns have indices
    // 31 and 32 but come after index 35.
    MASS(1, "B", "fMass", "Масса", "кг", HandlingGroup.BODY, HandlingKind.DECIMAL, 1.0, 100_000.0),
    TURN_MASS(2, "C", "fTurnMass", "Момент инерции", "чем больше, тем труднее раскрутить кузов", HandlingGroup.BODY, HandlingKind.DECIMAL, 0.0, 10_000_000.0),
    DRAG(3, "D", "fDragMult", "Сопротивление воздуха", "множитель", HandlingGroup.BODY, HandlingKind.DECIMAL, 0.0, 200.0),
    COM_X(4, "F", "CentreOfMass.x", "Центр масс X", "м, влево/вправо", HandlingGroup.BODY, HandlingKind.DECIMAL, -10.0, 10.0),
    COM_Y(5, "G", "CentreOfMass.y", "Центр масс Y", "м, назад/вперёд", HandlingGroup.BODY, HandlingKind.DECIMAL, -10.0, 10.0),
    COM_Z(6, "H", "CentreOfMass.z", "Центр масс Z", "м, вниз/вверх", HandlingGroup.BODY, HandlingKind.DECIMAL, -10.0, 10.0),
    SUBMERGED(7, "I", "nPercentSubmerged", "Плавучесть", "% погружения, больше 100 — тонет", HandlingGroup.BODY, HandlingKind.INTEGER, 0.0, 200.0),
    TRACTION_MULT(8, "J", "fTractionMultiplier", "Сцепление с дорогой", "множитель", HandlingGroup.TRACTION, HandlingKind.DECIMAL, -10.0, 10.0),
    TRACTION_LOSS(9, "K", "fTractionLoss", "Потеря сцепления", "чем меньше, тем легче срыв в занос", HandlingGroup.TRACTION, HandlingKind.DECIMAL, 0.0, 100.0),
    TRACTION_BIAS(10, "L", "fTractionBias", "Баланс сцепления", "0 — задняя ось, 1 — передняя", HandlingGroup.TRACTION, HandlingKind.DECIMAL, 0.0, 1.0),
    GEARS(11, "M", "nNumberOfGears", "Число передач", "", HandlingGroup.ENGINE, HandlingKind.INTEGER, 1.0, 5.0),
    MAX_VELOCITY(12, "N", "fMaxVelocity", "Максимальная скорость", "км/ч", HandlingGroup.ENGINE, HandlingKind.DECIMAL, 1.0, 1000.0),
    ACCELERATION(13, "O", "fEngineAcceleration", "Ускорение", "м/с²; в Drift+ стоит 999999", HandlingGroup.ENGINE, HandlingKind.DECIMAL, 0.0, 1_000_000.0),
    INERTIA(14, "P", "fEngineInertia", "Инерция двигателя", "чем больше, тем медленнее набор оборотов", HandlingGroup.ENGINE, HandlingKind.DECIMAL, 0.1, 1000.0),
    DRIVE_TYPE(15, "Q", "nDriveType", "Привод", "", HandlingGroup.ENGINE, HandlingKind.CHOICE, choices = listOf(
        "F" to "Передний",
        "R" to "Задний",
        "4" to "Полный"
    )),
    ENGINE_TYPE(16, "R", "nEngineType", "Тип двигателя", "", HandlingGroup.ENGINE, HandlingKind.CHOICE, choices = listOf(
        "P" to "Бензин",
        "D" to "Дизель",
        "E" to "Электро"
    )),
    BRAKE_DECELERATION(17, "S", "fBrakeDeceleration", "Сила торможения", "м/с²", HandlingGroup.BRAKES, HandlingKind.DECIMAL, 0.0, 100.0),
    BRAKE_BIAS(18, "T", "fBrakeBias", "Баланс тормозов", "0 — задние, 1 — передние", HandlingGroup.BRAKES, HandlingKind.DECIMAL, 0.0, 1.5),
    ABS(19, "U", "bABS", "ABS", "", HandlingGroup.BRAKES, HandlingKind.CHOICE, choices = listOf(
        "0" to "Выкл",
        "1" to "Вкл"
    )),
    STEERING_LOCK(20, "V", "fSteeringLock", "Угол поворота колёс", "градусы", HandlingGroup.BRAKES, HandlingKind.DECIMAL, 1.0, 90.0),
    SUSPENSION_FORCE(21, "a", "fSuspensionForceLevel", "Жёсткость подвески", "", HandlingGroup.SUSPENSION, HandlingKind.DECIMAL, 0.0, 20.0),
    SUSPENSION_DAMPING(22, "b", "fSuspensionDampingLevel", "Демпфирование", "", HandlingGroup.SUSPENSION, HandlingKind.DECIMAL, 0.0, 20.0),
    SUSPENSION_HIGH_SPEED(23, "c", "fSuspensionHighSpdComDamp", "Демпфирование на скорости", "обычно 0; большие значения — «прыгучая» подвеска", HandlingGroup.SUSPENSION, HandlingKind.DECIMAL, 0.0, 500.0),
    SUSPENSION_UPPER(24, "d", "suspension upper limit", "Верхний предел хода", "м", HandlingGroup.SUSPENSION, HandlingKind.DECIMAL, -5.0, 20.0),
    SUSPENSION_LOWER(25, "e", "suspension lower limit", "Нижний предел хода", "м, меньше — выше клиренс", HandlingGroup.SUSPENSION, HandlingKind.DECIMAL, -5.0, 5.0),
    SUSPENSION_BIAS(26, "f", "suspension bias", "Баланс подвески", "0 — задняя ось, 1 — передняя", HandlingGroup.SUSPENSION, HandlingKind.DECIMAL, 0.0, 5.0),
    ANTI_DIVE(27, "g", "suspension anti-dive", "Анти-клевок", "множитель", HandlingGroup.SUSPENSION, HandlingKind.DECIMAL, 0.0, 5.0),
    SEAT_OFFSET(28, "aa", "fSeatOffsetDistance", "Смещение сиденья", "м, к центру машины", HandlingGroup.MISC, HandlingKind.DECIMAL, -5.0, 5.0),
    COLLISION_DAMAGE(29, "ab", "fCollisionDamageMultiplier", "Урон от столкновений", "множитель", HandlingGroup.MISC, HandlingKind.DECIMAL, 0.0, 10.0),
    MONETARY(30, "ac", "nMonetaryValue", "Стоимость", "", HandlingGroup.MISC, HandlingKind.INTEGER, 0.0, 10_000_000.0),
    FRONT_LIGHTS(33, "ah", "front lights", "Передние фары", "", HandlingGroup.MISC, HandlingKind.CHOICE, choices = LIGHTS),
    REAR_LIGHTS(34, "ai", "rear lights", "Задние фонари", "", HandlingGroup.MISC, HandlingKind.CHOICE, choices = LIGHTS),
    ANIM_GROUP(35, "aj", "vehicle anim group", "Группа анимаций", "0 — обычная машина, 1 — низкая, 2 — грузовик …", HandlingGroup.MISC, HandlingKind.INTEGER, 0.0, 29.0),
    MODEL_FLAGS(31, "af", "modelFlags", "Флаги модели", "HEX, до 8 знаков", HandlingGroup.FLAGS, HandlingKind.HEX),
    HANDLING_FLAGS(32, "ag", "handlingFlags", "Флаги управления", "HEX, до 8 знаков", HandlingGroup.FLAGS, HandlingKind.HEX);

    // Cleans raw input so validate accepts common typings: " 0,85 " becomes "0.85", "0xFF" becomes
    // "FF", and "r" becomes "R" for drive type.
    fun normalize(input: String): String = when (kind) {
        HandlingKind.DECIMAL, HandlingKind.INTEGER -> input.trim().replace(',', '.')
        HandlingKind.HEX -> input.trim().removePrefix("0x").removePrefix("0X")
        HandlingKind.CHOICE -> input.trim().uppercase()
    }

    // Returns an error message to show, or null when the value is acceptable; it expects
    // normalized text, since CHOICE matching is case-sensitive and DECIMAL rejects commas. DECIMAL
    // allows an optional minus, 1 to 9 whole digits and up to 6 fraction digits, so "1e5", ".5"
    // and "5." fail; HEX has no range check, but 8 digits at most keeps it inside a Long for same.
    fun validate(value: String): String? = when (kind) {
        HandlingKind.DECIMAL -> if (!DECIMAL.matches(value)) "Введите число, например 0.85" else rangeError(value)
        HandlingKind.INTEGER -> if (!INTEGER.matches(value)) "Введите целое число" else rangeError(value)
        HandlingKind.HEX -> if (!HEX.matches(value)) "HEX-число: цифры и буквы A–F, до 8 знаков" else null
        HandlingKind.CHOICE -> if (choices.none { it.first == value }) "Выберите одно из значений" else null
    }

    // Compares two values by their meaning for this column's kind, not by exact text
    fun same(a: String, b: String): Boolean {
        // Identical text counts as equal for every kind, even when it would not parse.
        if (a == b) return true
        return when (kind) {
            // BigDecimal.compareTo ignores scale, so "1.0" and "1" match; if either side does not
            // parse, the result is false.
            HandlingKind.DECIMAL, HandlingKind.INTEGER ->
                a.toBigDecimalOrNull()?.compareTo(b.toBigDecimalOrNull() ?: return false) == 0
            // Both sides are parsed as base-16 Longs, so "00ff" equals "FF"; a leftover "0x"
            // prefix makes parsing fail and the values count as different.
            HandlingKind.HEX -> (a.toLongOrNull(16) ?: return false) == (b.toLongOrNull(16) ?: return false)
            // Case-insensitive, so "f" counts as the same as "F".
            HandlingKind.CHOICE -> a.equals(b, true)
        }
    }

    // Bounds are inclusive, and BigDecimal.valueOf goes through the Double's shortest string, so
    // 0.1 is compared as exactly 0.1. For TRACTION_BIAS, "1.2" exceeds 1.0 and yields "Допустимо
    // от 0 до 1".
    private fun rangeError(value: String): String? {
        val number = value.toBigDecimalOrNull() ?: return "Введите число"
        if (number < BigDecimal.valueOf(min) || number > BigDecimal.valueOf(max)) {
            return "Допустимо от ${min.plain()} до ${max.plain()}"
        }
        return null
    }

    // Numeric kinds show their bounds, for example "1 … 100000" for MASS, while HEX and CHOICE
    // give an empty string.
    fun getRangeText(): String =
        if (kind == HandlingKind.DECIMAL || kind == HandlingKind.INTEGER) "${min.plain()} … ${max.plain()}" else ""

    // Without toPlainString, stripTrailingZeros would print 100000.0 as "1E+5"; here it becomes
    // "100000", and -10.0 becomes "-10".
    private fun Double.plain(): String = BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()

    companion object {
        // One more than the highest column index, 35.
        const val TOKENS = 36
        // Regex.matches needs the whole string to fit, so surrounding spaces or extra characters
        // are rejected.
        private val DECIMAL = Regex("-?\\d{1,9}(\\.\\d{1,6})?")
        private val INTEGER = Regex("-?\\d{1,9}")
        private val HEX = Regex("[0-9a-fA-F]{1,8}")

        // Looks up by enum constant name such as "MASS", case-sensitively, not by code or title;
        // returns null when nothing matches.
        fun byName(name: String): HandlingColumn? = entries.find { it.name == name }
    }
}
