/*
 * Merges a stock particle table with an optional custom one into config text. rows parses each
 * file into valid rows keyed by uppercased name, in file order. prepare then walks the stock rows,
 * overlays any custom row with the same name, and ends the text with ';the end'. Result counts
 * replaced rows, unchanged stock rows and skipped custom input.
 */
package com.norvavex.bronline.neizzir.activities.main.util

object ParticleConfig {
    const val MAX_BYTES = 512 * 1024

    private val namePattern = Regex("[A-Za-z0-9_]{1,19}")
    private val numberPattern = Regex("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?")
    private val whitespace = Regex("[ \\t]+")

    fun prepare(stock: ByteArray, custom: ByteArray?): Result {
        require(stock.size in 1..MAX_BYTES) { "Неверный размер штатного particle.cfg" }
        val base = rows(stock)
        // Stock input must yield exactly 90 valid rows with none skipped; otherwise
        // IllegalArgumentException is thrown.
        require(base.values.size == 90 && base.skipped == 0) { "Неверная штатная таблица particle.cfg" }

        val override = if (custom != null && custom.size in 1..MAX_BYTES) {
            rows(custom)
        } else {
            // A non-null custom file of bad size gives no rows and counts one skip.
            Rows(linkedMapOf(), if (custom == null) 0 else 1)
        }
        var replaced = 0
        // Custom names that have no stock row count as skipped from the start.
        var skipped = override.skipped + override.values.keys.count { it !in base.values }
        val text = buildString {
            base.values.forEach { (name, row) ->
                val cell = override.values[name]
                // Stock name, then custom values, then any remaining stock columns
                val value = if (cell != null) {
                    // For example, a 46-cell stock row with a 41-cell custom row gives the stock
                    // name, 40 custom numbers and the last five stock cells, so 46 cells.
                    row.take(1) + cell.drop(1) + row.drop(cell.size)
                } else null
                // A merged row of 500 or more characters keeps the stock row and counts as
                // skipped.
                val selected = if (value != null && value.joinToString(" ").length < 500) {
                    replaced++
                    value
                } else {
                    if (value != null) skipped++
                    row
                }
                appendLine(selected.joinToString(" "))
            }
            appendLine(";the end")
        }
        return Result(text, replaced, base.values.size - replaced, skipped)
    }

    private fun rows(bytes: ByteArray): Rows {
        val values = linkedMapOf<String, List<String>>()
        val invalid = linkedSetOf<String>()
        var skipped = 0
        val clean = String(bytes, Charsets.UTF_8)
            .removePrefix("\uFEFF")
            .replace("\r\n", "\n")
            .replace('\r', '\n')

        for (line in clean.lineSequence()) {
            val text = line.trim()
            if (text.equals(";the end", true)) break
            if (text.isEmpty() || text.startsWith(';')) continue
            val cells = text.split(whitespace)
            val name = cells.first().uppercase()
            if (name in invalid) {
                skipped++
                continue
            }
            // A repeated name drops the row already kept and counts both copies; any later copy
            // adds one each.
            if (values.remove(name) != null) {
                invalid += name
                skipped += 2
                continue
            }

            val numbers = cells.drop(1)
            // A row is valid only if its name matches namePattern as written, 40 or 45 numbers
            // follow it, its joined text is under 500 characters and each number parses as finite.
            val valid = namePattern.matches(cells.first()) &&
                cells.size in setOf(41, 46) &&
                cells.joinToString(" ").length < 500 &&
                numbers.all { it.matches(numberPattern) && it.toFloatOrNull()?.isFinite() == true }
            if (valid) values[name] = cells else {
                invalid += name
                skipped++
            }
        }
        return Rows(values, skipped)
    }

    private data class Rows(
        val values: LinkedHashMap<String, List<String>>,
        val skipped: Int,
    )

    data class Result(
        val text: String,
        val replaced: Int,
        val baseline: Int,
        val skipped: Int,
    )
}
