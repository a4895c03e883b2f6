/*
 * Parses a whitespace-separated particle table decoded as ISO-8859-1, one char per byte, so
 * toBytes returns untouched lines byte for byte with their own \n or \r\n endings. A row becomes
 * an Effect if it comes before a ';the end' line, starts with a letter or underscore, and holds a
 * name plus at least 40 numbers. Each Effect shares its Line, and when apply sets a value the
 * Effect rewrites that text while keeping the original spacing.
 */
package com.norvavex.bronline.neizzir.fragments.particle

class ParticleFile private constructor(
    private val lines: List<Line>
) {

    /**
     * Holds one effect row: tokens[0] is the name and each later token is a numeric column, while
     * separators[k] is the exact whitespace run between tokens k and k+1.
     */
    class Effect(
        private val line: Line,
        private val lead: String,
        private val tokens: MutableList<String>,
        private val separators: List<String>,
        private val tail: String
    ) {
        val name: String get() = tokens[0]

        fun value(column: ParticleColumn): String = tokens[column.index]

        /** Колонки сверх 41-й, если вдруг есть. */
        val extras: List<String> get() = tokens.drop(41)

        internal fun set(column: ParticleColumn, value: String) {
            // Refusing empty, whitespace or ';' values keeps the rebuilt line splitting into the
            // same tokens on the next parse; a bad value throws IllegalArgumentException.
            require(value.isNotEmpty() && value.none { it.isWhitespace() || it == ';' }) {
                "Bad token: $value"
            }
            tokens[column.index] = value
            // Rebuilds the whole line from lead, separators and tail, so in a row starting "  fire
            // 1\t2 ..." setting the token at index 2 to 5 gives "  fire 1\t5 ...".
            val sb = StringBuilder()
            for (i in tokens.indices) {
                if (i > 0) sb.append(separators[i - 1])
                sb.append(tokens[i])
            }
            line.text = lead + sb.toString() + tail
        }
    }

    class Line(
        var text: String,
        val terminator: String
    ) {
        var effect: Effect? = null
    }

    val effects: List<Effect> get() = lines.mapNotNull { it.effect }

    /**
     * Returns the first line with that name, so apply only ever changes the first row of a
     * duplicated effect name.
     */
    fun effect(name: String): Effect? = lines.firstNotNullOfOrNull { it.effect?.takeIf { e -> e.name == name } }

    /**
     * Применяет изменения.
     *
     * Возвращает список имён эффектов из overrides, которых нет в файле.
     */
    fun apply(overrides: ParticleOverrides): List<String> {
        val missing = mutableListOf<String>()
        for (name in overrides.names) {
            val e = effect(name)
            if (e == null) { missing += name; continue }
            // A rejected value throws out of apply, and the earlier values stay written into the
            // lines.
            for ((column, value) in overrides.of(name)) {
                e.set(column, value)
            }
        }
        return missing
    }

    fun toBytes(): ByteArray {
        val sb = StringBuilder()
        for (line in lines) sb.append(line.text).append(line.terminator)
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    companion object {
        fun parse(bytes: ByteArray): ParticleFile {
            val text = String(bytes, Charsets.ISO_8859_1)

            val lines = ArrayList<Line>()
            var idx = 0
            while (idx < text.length) {
                val nl = text.indexOf('\n', idx)
                if (nl < 0) {
                    lines += Line(text.substring(idx), "")
                    break
                }
                // A \r counts as part of the ending only when it sits right before the \n; a text
                // ending in \n adds no empty last line.
                val crlf = nl > idx && text[nl - 1] == '\r'
                val content = if (crlf) text.substring(idx, nl - 1) else text.substring(idx, nl)
                lines += Line(content, if (crlf) "\r\n" else "\n")
                idx = nl + 1
            }

            for (line in lines) {
                if (line.text.trim().equals(";the end", ignoreCase = true)) break
                line.effect = parseEffect(line)
            }

            return ParticleFile(lines)
        }

        private fun parseEffect(line: Line): Effect? {
            val src = line.text
            var i = 0
            while (i < src.length && isSep(src[i])) i++
            if (i >= src.length) return null
            if (!((src[i] in 'A'..'Z') || (src[i] in 'a'..'z') || src[i] == '_')) return null

            var end = src.length
            // Trailing whitespace goes to tail, so separators ends up one shorter than tokens,
            // which set relies on when it reads separators[i - 1].
            while (end > i && isSep(src[end - 1])) end--

            val tokens = ArrayList<String>(48)
            val separators = ArrayList<String>(48)
            var p = i
            while (p < end) {
                val tokenStart = p
                while (p < end && !isSep(src[p])) p++
                tokens += src.substring(tokenStart, p)
                val sepStart = p
                while (p < end && isSep(src[p])) p++
                if (p > sepStart) separators += src.substring(sepStart, p)
            }

            if (tokens.size < 41) return null
            // Все параметры после имени должны быть числами.
            if (tokens.drop(1).any { it.toDoubleOrNull() == null }) return null

            return Effect(
                line = line,
                lead = src.substring(0, i),
                tokens = tokens,
                separators = separators,
                tail = src.substring(end)
            )
        }

        private fun isSep(c: Char) = c == ' ' || c == '\t' || c == '\r'
    }
}
