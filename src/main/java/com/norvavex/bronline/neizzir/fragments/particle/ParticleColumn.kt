/*
 * Describes each editable particle parameter as an enum constant: a numeric index, a short code, a
 * Russian title and hint, a group, whether only whole numbers are accepted, and an inclusive
 * min/max. User text is meant to pass through normalize and then validate, because the validation
 * regexes reject surrounding spaces and decimal commas. validate checks the format first and then
 * the range, returning a Russian error message or null. same compares stored and edited values by
 * number, and plain formats the bounds for both error messages and rangeText.
 */
package com.norvavex.bronline.neizzir.fragments.particle

import java.math.BigDecimal

/**
 * An editable numeric column of a particle system: its code, display texts,
 * group and the allowed value range.
 */
@Suppress("unused")
enum class ParticleColumn(
    val index: Int,
    val code: String,
    val title: String,
    val hint: String,
    val group: ParticleGroup,
    val integer: Boolean,
    val min: Double,
    val max: Double
) {
    /**
     * Index values do not follow declaration order: LIFESPAN carries 29 while sitting between
     * EXPANSION (10) and INTENSITY (11).
     */
    RED(1, "B", "Красный", "0–255", ParticleGroup.COLOR, true, 0.0, 255.0),
    GREEN(2, "C", "Зелёный", "0–255", ParticleGroup.COLOR, true, 0.0, 255.0),
    BLUE(3, "D", "Синий", "0–255", ParticleGroup.COLOR, true, 0.0, 255.0),
    COLOR_VARIATION(
        4, "CV", "Разброс цвета", "случайное отклонение цвета каждой частицы",
        ParticleGroup.COLOR, true, 0.0, 255.0
    ),
    FADE_RED(5, "B2", "Конечный красный", "цвет, в который переходит частица", ParticleGroup.COLOR, true, 0.0, 255.0),
    FADE_GREEN(6, "C2", "Конечный зелёный", "0–255", ParticleGroup.COLOR, true, 0.0, 255.0),
    FADE_BLUE(7, "D2", "Конечный синий", "0–255", ParticleGroup.COLOR, true, 0.0, 255.0),
    FADE_TIME(8, "FT", "Время смены цвета", "0 — цвет не меняется", ParticleGroup.COLOR, true, 0.0, 100000.0),

    RADIUS(9, "E", "Начальный размер", "радиус частицы", ParticleGroup.SIZE, false, 0.0, 100.0),
    EXPANSION(
        10, "F", "Скорость роста", "меньше нуля — частица сжимается", ParticleGroup.SIZE,
        false, -10.0, 10.0
    ),
    /**
     * The minimum here is 1, so validate rejects "0" with a range message.
     */
    LIFESPAN(
        29, "P", "Время жизни", "мс",
        ParticleGroup.SIZE, true, 1.0, 600000.0
    ),
    INTENSITY(
        11, "G", "Начальная яркость", "0–255",
        ParticleGroup.BRIGHTNESS, true, 0.0, 255.0
    ),
    INTENSITY_FADE_TIME(
        12, "H", "Шаг затухания яркости", "кадров между шагами",
        ParticleGroup.BRIGHTNESS, true, 0.0, 1000.0
    ),
    /**
     * Per-step change entries allow negative values, so their ranges are symmetric around zero.
     */
    INTENSITY_FADE(
        13, "I", "Затухание яркости за шаг", "меньше нуля — становится ярче",
        ParticleGroup.BRIGHTNESS, true, -255.0, 255.0
    ),
    ALPHA(
        14, "GA", "Начальная непрозрачность", "0 — невидима, 255 — плотная",
        ParticleGroup.ALPHA, true, 0.0, 255.0
    ),
    ALPHA_FADE_TIME(15, "HA", "Шаг исчезновения", "кадров между шагами", ParticleGroup.ALPHA, true, 0.0, 1000.0),
    ALPHA_FADE(16, "IA", "Исчезновение за шаг", "", ParticleGroup.ALPHA, true, -255.0, 255.0),
    GRAVITY(
        27, "N", "Гравитация", "0 — не падает, меньше нуля — поднимается",
        ParticleGroup.MOTION, false, -10.0, 10.0
    ),
    DRAG(
        28, "O", "Торможение", "0 — нет, 99 — почти не замедляется, 50 — быстро останавливается",
        ParticleGroup.MOTION, true, 0.0, 99.0
    ),

    ANGLE(17, "GZA", "Начальный угол", "0–1023", ParticleGroup.ROTATION, true, 0.0, 1023.0),
    ANGLE_TIME(18, "HZA", "Шаг изменения угла", "кадров между шагами", ParticleGroup.ROTATION, true, 0.0, 1000.0),
    ANGLE_CHANGE(19, "IZA", "Изменение угла за шаг", "", ParticleGroup.ROTATION, true, -1023.0, 1023.0),
    Z_RADIUS(
        20, "GZR", "Начальный Z-радиус",
        "", ParticleGroup.ROTATION, false, 0.0, 100.0
    ),
    Z_RADIUS_TIME(21, "HZR", "Шаг изменения Z-радиуса", "кадров между шагами", ParticleGroup.ROTATION, true, 0.0, 1000.0),
    Z_RADIUS_CHANGE(
        22, "IZR", "Изменение Z-радиуса за шаг",
        "", ParticleGroup.ROTATION, false, -10.0, 10.0
    ),
    ROTATION_SPEED(
        26, "M", "Скорость вращения", "градусов за кадр, 0 — не вращается",
        ParticleGroup.ROTATION, true, -360.0, 360.0
    ),

    ANIMATION_SPEED(
        23, "J", "Скорость анимации", "мс между кадрами, 0 — без анимации",
        ParticleGroup.ANIMATION, true, 0.0, 10000.0
    ),
    FIRST_FRAME(24, "K", "Первый кадр", "", ParticleGroup.ANIMATION, true, 0.0, 255.0),
    LAST_FRAME(25, "L", "Последний кадр", "", ParticleGroup.ANIMATION, true, 0.0, 255.0),

    POSITION_ERROR(30, "Q", "Разброс позиции", "", ParticleGroup.RANDOM, false, 0.0, 100.0),
    VELOCITY_ERROR(31, "R", "Разброс скорости", "", ParticleGroup.RANDOM, false, 0.0, 100.0),
    EXPANSION_ERROR(32, "S", "Разброс скорости роста", "", ParticleGroup.RANDOM, false, 0.0, 10.0),
    ROTATION_ERROR(33, "T", "Разброс вращения", "", ParticleGroup.RANDOM, false, 0.0, 360.0),
    LIFESPAN_SHAPE(
        34, "U", "Разброс времени жизни", "0 — все живут одинаково",
        ParticleGroup.RANDOM, true, 0.0, 255.0
    ),

    TRAIL_LENGTH(35, "V", "Длина следа", "множитель, работает с флагом следа", ParticleGroup.TEXTURE, false, 0.0, 100.0),
    STRETCH_X(36, "WX", "Растяжение текстуры X", "", ParticleGroup.TEXTURE, false, -1000.0, 1000.0),
    STRETCH_Y(37, "WY", "Растяжение текстуры Y", "", ParticleGroup.TEXTURE, false, -1000.0, 10000.0),
    WIND(38, "WI", "Влияние ветра", "0 — ветер не сносит", ParticleGroup.TEXTURE, false, 0.0, 100.0),
    CREATE_RANGE(
        39, "CR", "Дальность появления", "м от камеры, 0 — без ограничения",
        ParticleGroup.TEXTURE, false, 0.0, 10000.0
    ),

    /**
     * 0xFFFF is 65535, five digits, so it fits the seven-digit INTEGER pattern, and plain prints
     * it as "65535".
     */
    FLAGS(40, "Z", "Флаги", "сумма включённых флагов", ParticleGroup.FLAGS, true, 0.0, 0xFFFF.toDouble());

    /**
     * Example: " 0,05 " becomes "0.05".
     */
    fun normalize(input: String): String = input.trim().replace(',', '.')

    /**
     * Returns null when the value is acceptable. Bounds are compared as BigDecimal built with
     * valueOf, and both bounds are inclusive. Example for RADIUS: "100.5" matches DECIMAL, but it
     * is greater than 100, so the result is "Допустимо от 0 до 100".
     */
    fun validate(value: String): String? {
        // Integer columns reject "1.0" even though its value is whole.
        if (integer && !INTEGER.matches(value)) return "Введите целое число"
        if (!integer && !DECIMAL.matches(value)) return "Введите число, например 0.05"
        // The regexes allow no exponent and no leading plus, so text that passed them should parse
        // here.
        val number = value.toBigDecimalOrNull() ?: return "Введите число"
        if (number < java.math.BigDecimal.valueOf(min) ||
            number > java.math.BigDecimal.valueOf(max)
        ) {
            return "Допустимо от ${plain(min)} до ${plain(max)}"
        }
        return null
    }

    /**
     * True when the strings are identical or equal by compareTo, e.g. "1.50" and "1.5". If either
     * side fails to parse, the result is false.
     */
    fun same(a: String, b: String): Boolean {
        return a == b || (a.toBigDecimalOrNull()?.compareTo(b.toBigDecimalOrNull() ?: return false) == 0)
    }

    /**
     * Example for EXPANSION: "-10 … 10".
     */
    val rangeText: String
        get() = "${plain(min)} … ${plain(max)}"

    companion object {
        /**
         * Matches the constant name exactly and is case-sensitive. Unlike valueOf it returns null
         * instead of throwing when nothing matches.
         */
        fun byName(name: String): ParticleColumn? = values().firstOrNull { it.name == name }

        /**
         * Stripping trailing zeros before toPlainString turns 255.0 into "255" and 100000.0 into
         * "100000" rather than "1E+5".
         */
        internal fun plain(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

        const val TOKENS = 41
        /**
         * An optional minus, one to seven integer digits and an optional fraction of one to seven
         * digits, so "5." and ".5" do not match.
         */
        private val DECIMAL = Regex("-?\\d{1,7}(\\.\\d{1,7})?")
        private val INTEGER = Regex("-?\\d{1,7}")
    }
}
