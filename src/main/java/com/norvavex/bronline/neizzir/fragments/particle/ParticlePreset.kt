package com.norvavex.bronline.neizzir.fragments.particle

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Набор правок, который выбор превращает в готовые значения. Значения
 * считаются от заводских, а не от текущих.
 */
class ParticlePreset(
    val id: String,
    val title: String,
    val description: String,
    private val changes: List<Pair<ParticleColumn, Change>>
) {
    sealed class Change {
        class Scale(val factor: Double) : Change()
        class Fixed(val value: String) : Change()
    }

    val columns: Set<ParticleColumn>
        get() = changes.map { it.first }.toSet()

    /**
     * Конкретные значения от заводского. В результат попадают только допустимые
     * значения, отличающиеся от заводских.
     */
    fun edits(stock: Map<ParticleColumn, String>): Map<ParticleColumn, String> {
        val result = LinkedHashMap<ParticleColumn, String>()
        for ((column, change) in changes) {
            val original = stock[column] ?: continue
            val value = when (change) {
                is Change.Fixed -> change.value
                is Change.Scale -> {
                    // A stock value that is not a number skips this column instead of failing the
                    // whole preset.
                    val number = original.toBigDecimalOrNull() ?: continue
                    // Clamping to the column's min and max happens before rounding, so e.g. a
                    // stock 0.3 ×0.5 = 0.15 stays 0.15 when in range.
                    val scaled = number
                        .multiply(BigDecimal.valueOf(change.factor))
                        .max(BigDecimal.valueOf(column.min))
                        .min(BigDecimal.valueOf(column.max))
                    // Целые поля округляются до целого, остальные — до пяти знаков.
                    val rounded = scaled.setScale(
                        if (column.integer) 0 else 5,
                        RoundingMode.HALF_UP
                    )
                    // Zero is always written as "0"; other values lose trailing zeros, so 1.50000
                    // becomes "1.5".
                    if (rounded.signum() == 0) "0" else rounded.stripTrailingZeros().toPlainString()
                }
            }
            // A value that fails validation or equals stock is dropped, so a preset can return an
            // empty map.
            if (column.validate(value) == null && !column.same(value, original)) {
                result[column] = value
            }
        }
        return result
    }
}
