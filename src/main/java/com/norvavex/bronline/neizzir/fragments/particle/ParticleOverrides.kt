/*
 * Keeps the edited column values for each particle effect in memory and converts them to and from
 * a line-based text form. put replaces all of an effect's values at once. encode writes a header
 * line, then one tab-separated line per effect in sorted name order. decode rebuilds an instance
 * from that text and skips blank lines, comment lines, unknown columns and values that fail
 * validation.
 */
package com.norvavex.bronline.neizzir.fragments.particle

import java.util.EnumMap
import java.util.TreeMap

class ParticleOverrides {

    /**
     * TreeMap keeps effect names sorted, so encode emits them in a stable order. EnumMap orders
     * each effect's columns by enum declaration.
     */
    private val effects = TreeMap<String, EnumMap<ParticleColumn, String>>()

    val isEmpty: Boolean get() = effects.isEmpty()

    val names: Set<String> get() = effects.keys

    fun of(name: String): Map<ParticleColumn, String> = effects[name] ?: emptyMap()

    //Записать поля эффекта разом. Пустая карта удаляет эффект целиком.
    fun put(name: String, values: Map<ParticleColumn, String>) {
        // Removing the entry instead of storing an empty map means names and isEmpty only count
        // effects that hold at least one value.
        if (values.isEmpty()) effects.remove(name)
        else effects[name] = EnumMap(values)
    }

    fun encode(): String = buildString {
        appendLine(HEADER)
        effects.forEach { (name, values) ->
            append(name)
            values.forEach { (column, value) -> append('\t').append(column.name).append('=').append(value) }
            appendLine()
        }
    }

    companion object {

        private const val HEADER = "# NEIZZIR particle editor v1: effect<TAB>COLUMN=value ..."

        fun decode(text: String): ParticleOverrides {
            val result = ParticleOverrides()
            text.lineSequence().forEach { raw ->
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) return@forEach
                // Splitting on any run of whitespace accepts tabs or spaces between tokens. A
                // value that contains whitespace would break into separate tokens.
                val tokens = line.split(Regex("\\s+"))
                val values = EnumMap<ParticleColumn, String>(ParticleColumn::class.java)
                tokens.drop(1).forEach { token ->
                    val column = ParticleColumn.byName(token.substringBefore('=')) ?: return@forEach
                    val value = column.normalize(token.substringAfter('=', ""))
                    if (column.validate(value) == null) values[column] = value
                }
                // If every token is rejected, values is empty and put removes any earlier entry of
                // that name. A later duplicate line always replaces the earlier one.
                result.put(tokens[0], values)
            }
            return result
        }
    }
}
