/*
 * Builds the colorcycle text for the launch from the stock file and an optional custom one. rows
 * keeps only non-blank lines, with '#' comments removed, whose cells are all finite numbers, so a
 * dropped line shifts every later row's index. prepare then puts the custom row at each stock
 * index in place of the stock row only when the cell counts match.
 */
package com.norvavex.bronline.neizzir.activities.main.util

/**
 * colorcycle.dat for the launch: the stock rows, each taken from the custom file where its row at
 * the same place holds as many numbers; other custom rows are skipped.
 */
object ColorcycleConfig {
    private val whitespace = Regex("[ \\t]+")

    fun prepare(stock: ByteArray, custom: ByteArray?): Result {
        val base = rows(stock)
        require(base.isNotEmpty()) { "Пустой штатный colorcycle.dat" }
        val override = custom?.let(::rows).orEmpty()
        var replaced = 0
        // Custom rows past the end of the stock list can never match, so they count as skipped up
        // front; 5 custom rows against 3 stock rows start at 2.
        var skipped = maxOf(0, override.size - base.size)
        val text = buildString {
            base.forEachIndexed { index, row ->
                val cell = override.getOrNull(index)
                val selected = if (cell != null && cell.size == row.size) {
                    // Cells are compared as text, so "1" against "1.0" counts as replaced.
                    if (cell != row) replaced++
                    cell
                } else {
                    if (cell != null) skipped++
                    row
                }
                appendLine(selected.joinToString(" "))
            }
        }
        return Result(text, replaced, skipped)
    }

    private fun rows(bytes: ByteArray): List<List<String>> =
        String(bytes, Charsets.UTF_8).removePrefix("\uFEFF").lineSequence()
            .map { it.substringBefore('#').trim() }
            .filter { it.isNotEmpty() }
            .map { it.split(whitespace) }
            .filter { cells -> cells.all { it.toFloatOrNull()?.isFinite() == true } }
            .toList()

    data class Result(val text: String, val replaced: Int, val skipped: Int)
}
