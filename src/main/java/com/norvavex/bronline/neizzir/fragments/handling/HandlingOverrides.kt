package com.norvavex.bronline.neizzir.fragments.handling

import java.util.EnumMap
import java.util.TreeMap

/**
 * Правки handling по машинам: для каждого имени — значения изменённых колонок.
 *
 * В текстовом виде это заголовок и по строке на машину: `имя<TAB>КОЛОНКА=значение ...`.
 */
class HandlingOverrides {

    /**
     * TreeMap sorts vehicles by name and EnumMap keeps columns in enum order, so `encode` always
     * gives the same text for the same content.
     */
    private val vehicles = TreeMap<String, EnumMap<HandlingColumn, String>>()

    fun isEmpty(): Boolean = vehicles.isEmpty()

    /**
     * This is the map's live key view, so it changes with later `put` and `clear` calls.
     */
    val names: Set<String> get() = vehicles.keys

    fun of(name: String): Map<HandlingColumn, String> = vehicles[name].orEmpty()

    /** Пустой набор значений удаляет машину. */
    fun put(name: String, values: Map<HandlingColumn, String>) {
        if (values.isEmpty()) vehicles.remove(name)
        else vehicles[name] = EnumMap<HandlingColumn, String>(HandlingColumn::class.java).apply {
            putAll(values)
        }
    }

    fun clear(name: String) {
        vehicles.remove(name)
    }

    fun clearAll() {
        vehicles.clear()
    }

    fun encode(): String = buildString {
        append(HEADER).append('\n')
        for ((name, values) in vehicles) {
            append(name)
            // Names and values must not contain whitespace, because `decode` splits tokens on it.
            for ((column, value) in values) append('\t').append(column.name).append('=').append(value)
            append('\n')
        }
    }

    companion object {
        private const val HEADER = "# NEIZZIR handling editor v1: vehicle<TAB>COLUMN=value ..."

        /** Терпит мусор по отдельным значениям: негодное значение или неизвестная колонка
         * пропускаются, остальная строка сохраняется. */
        fun decode(text: String): HandlingOverrides {
            val result = HandlingOverrides()
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                // The header and every other line starting with `#` are skipped.
                if (line.isEmpty() || line.startsWith("#")) continue
                val parts = line.split(Regex("\\s+"))
                val values = EnumMap<HandlingColumn, String>(HandlingColumn::class.java)
                for (token in parts.drop(1)) {
                    // A token without `=` is read whole as a column name with an empty value.
                    val column = HandlingColumn.byName(token.substringBefore('=')) ?: continue
                    val value = column.normalize(token.substringAfter('=', ""))
                    // Загруженное значение проходит ту же проверку, что и введённое вручную.
                    if (column.validate(value) == null) values[column] = value
                }
                // If every value on a line was rejected, `put` gets an empty map and the vehicle
                // is not stored. A repeated name replaces the earlier line.
                result.put(parts[0], values)
            }
            return result
        }
    }
}
