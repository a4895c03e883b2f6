package com.norvavex.bronline.neizzir.fragments.handling

import java.math.BigDecimal
import java.math.RoundingMode

/** Заготовка коррекции — набор правок к стоку, а не готовые значения. */
internal class HandlingPreset(
    val id: String,
    val title: String,
    val description: String,
    private val changes: List<Change>,
) {
    /** Колонки, которые меняет пресет. */
    val columns: Set<HandlingColumn> get() = changes.map { it.column }.toSet()

    /**
     * Правки пресета к [stock]: только колонки, чьё новое значение годно и отличается от стока.
     * Колонки, которых нет в стоке, пропускаются.
     */
    fun edits(stock: Map<HandlingColumn, String>): Map<HandlingColumn, String> {
        // Keeps the order of `changes`. If two changes hit one column, the later value wins but
        // keeps the earlier position.
        val result = LinkedHashMap<HandlingColumn, String>()
        for (change in changes) {
            val column = change.column
            val from = stock[column] ?: continue
            // A Fixed value is neither clamped nor rounded. It only has to pass `validate` below.
            val value = when (change) {
                is Change.Fixed -> change.value
                is Change.Scale -> number(column, from) { it.multiply(BigDecimal.valueOf(change.factor)) }
                is Change.Shift -> number(column, from) { it.add(BigDecimal.valueOf(change.delta)) }
            } ?: continue
            // Негодное значение не записывается.
            if (column.validate(value) != null) continue
            // Колонка, не сдвинувшаяся со стока, — не правка.
            if (column.same(value, from)) continue
            result[column] = value
        }
        return result
    }

    /** Применяет [op] к числу из стока, ограничивает границами колонки и округляет: целые — до
     * единиц, остальные — до тысячных. Нечисловой сток даёт null. */
    private fun number(
        column: HandlingColumn,
        from: String,
        op: (BigDecimal) -> BigDecimal,
    ): String? {
        // A non-numeric stock value gives null, and `edits` then skips the column.
        var v = from.toBigDecimalOrNull() ?: return null
        // The value is clamped before rounding, so the result stays inside min..max after
        // rounding.
        v = op(v).max(BigDecimal.valueOf(column.min)).min(BigDecimal.valueOf(column.max))
        // Ноль пишется как «0», у остальных убираются хвостовые нули.
        val scaled = v.setScale(if (column.kind == HandlingKind.INTEGER) 0 else 3, RoundingMode.HALF_UP)
        // For example, 1.23456 becomes "1.235", 2.500 becomes "2.5", 12.5 in an INTEGER column
        // becomes "13", and 0.000 becomes "0".
        return if (scaled.signum() == 0) "0" else scaled.stripTrailingZeros().toPlainString()
    }

    /**
     * Because the class is sealed, the `when` in `edits` covers every kind without an `else`.
     */
    sealed class Change(val column: HandlingColumn) {
        /** Запись заданного значения. */
        class Fixed(column: HandlingColumn, val value: String) : Change(column)

        /** Умножение значения стока на коэффициент. */
        class Scale(column: HandlingColumn, val factor: Double) : Change(column)

        /** Сдвиг значения стока на величину. */
        class Shift(column: HandlingColumn, val delta: Double) : Change(column)
    }
}
