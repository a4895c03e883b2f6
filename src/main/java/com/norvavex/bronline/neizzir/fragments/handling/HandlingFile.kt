package com.norvavex.bronline.neizzir.fragments.handling

/**
 * A handling file kept as a list of raw lines.
 *
 * Every line remembers the terminator it ended with and which vehicle entry (if any) it carries.
 * Editing a cell rewrites only that line's text; everything else (comments, other entries, line
 * endings, untouched columns) is written back unchanged.
 */
class HandlingFile private constructor(private val lines: MutableList<Line>) {

    class Line(var text: String, var terminator: String) {
        var vehicle: Vehicle? = null
    }

    class Vehicle internal constructor(
        private val line: Line,
        private val lead: String,
        private val tokens: MutableList<String>,
        private val separators: List<String>,
        private val tail: String,
    ) {
        val name: String get() = tokens[0]

        fun value(column: HandlingColumn): String = tokens[column.index]

        /** Tokens after the 36 known columns. */
        val extras: List<String> get() = tokens.drop(36)

        internal fun set(column: HandlingColumn, value: String) {
            require(value.isNotEmpty() && value.none { it.isWhitespace() || it == ';' }) {
                "Bad token: $value"
            }
            tokens[column.index] = value
            line.text = lead + body() + tail
        }

        /** tokens joined as in the file: value, then the exact separator, value, separator... */
        internal fun body(): String = buildString {
            tokens.forEachIndexed { i, token ->
                if (i > 0) append(separators[i - 1])
                append(token)
            }
        }
    }

    class Service(val section: Char, val id: String, val text: String)

    val vehicles: List<Vehicle> get() = lines.mapNotNull { it.vehicle }

    fun vehicle(name: String): Vehicle? =
        lines.map { it.vehicle }.firstOrNull { it != null && it.name == name }

    /** Set a raw token by its column index. False if the vehicle is not in the file. */
    fun set(name: String, column: HandlingColumn, value: String): Boolean {
        val v = vehicle(name) ?: return false
        v.set(column, value)
        return true
    }

    /**
     * Write a complete handling line. If the vehicle exists its line is replaced in place and
     * its line ending kept, otherwise the line goes after the last vehicle entry, taking that
     * entry's line ending.
     */
    internal fun put(body: String) {
        val vehicle = parseVehicle(Line(body, "")) ?: throw IllegalArgumentException("Not a vehicle line")
        val i = lines.indexOfFirst { it.vehicle?.name == vehicle.name }
        if (i >= 0) {
            val old = lines[i]
            old.text = body
            old.vehicle = parseVehicle(old)
            return
        }

        val last = lines.indexOfLast { it.vehicle != null }
        val terminator = if (last >= 0) lines[last].terminator.ifEmpty { newline() } else newline()
        val line = Line(body, terminator)
        line.vehicle = parseVehicle(line)

        if (last >= 0 && lines[last].terminator.isEmpty()) {
            // the file ended without a newline, the former last line now needs one
            lines[last].terminator = line.terminator
        }
        lines.add(last + 1, line)
    }

    /** Every line that parses as a service entry. */
    internal val services: List<Service> get() = lines.mapNotNull { service(it.text) }

    /** Replace the text of the first line with the same section and id. False if there is none. */
    internal fun putService(service: Service): Boolean {
        val index = lines.indexOfFirst { line ->
            val s = service(line.text)
            s != null && s.section == service.section && s.id == service.id
        }
        if (index < 0) return false
        lines[index].text = service.text
        return true
    }

    /**
     * Insert a single-line ";" comment after the first line, or as the only line of an empty file.
     */
    internal fun insertComment(comment: String) {
        require(comment.startsWith(";") && comment.none { it == '\n' || it == '\r' })
        if (lines.isEmpty()) {
            lines.add(Line(comment, newline()))
            return
        }
        if (lines[0].terminator.isEmpty()) lines[0].terminator = newline()
        lines.add(1, Line(comment, lines[0].terminator))
    }

    fun toBytes(): ByteArray {
        val sb = StringBuilder()
        for (line in lines) sb.append(line.text).append(line.terminator)
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** The terminator of the first line that has one, "\n" if no line has one. */
    private fun newline(): String = lines.firstOrNull { it.terminator.isNotEmpty() }?.terminator ?: "\n"

    companion object {
        private const val SECTIONS = "!$%^"

        // The UTF-8 byte order mark as read through ISO-8859-1.
        private val BOM = String(charArrayOf('\u00EF', '\u00BB', '\u00BF'))

        private fun stripMarks(text: String): String {
            var s = text
            while (s.startsWith(BOM)) s = s.substring(BOM.length)
            return s
        }

        /**
         * A service line starts with a section letter from [SECTIONS], followed by its id, either
         * attached to the letter or as the next token.
         */
        private fun service(text: String): Service? {
            val parts = stripMarks(text).trim()
                .split(' ', '\t').filter { it.isNotEmpty() }
            val section = parts.firstOrNull() ?: return null
            if (section[0] !in SECTIONS) return null
            val id = if (section.length > 1) section.substring(1) else parts.getOrNull(1) ?: return null
            return Service(section[0], id, text)
        }

        fun parse(bytes: ByteArray): HandlingFile {
            val text = String(bytes, Charsets.ISO_8859_1)

            val lines = ArrayList<Line>()
            var pos = 0
            while (pos < text.length) {
                val nl = text.indexOf('\n', pos)
                if (nl < 0) {
                    lines.add(Line(text.substring(pos), ""))
                    break
                }
                val crlf = nl > pos && text[nl - 1] == '\r'
                val lineText = text.substring(pos, if (crlf) nl - 1 else nl)
                lines.add(Line(lineText, if (crlf) "\r\n" else "\n"))
                pos = nl + 1
            }

            for (line in lines) line.vehicle = parseVehicle(line)
            return HandlingFile(lines)
        }

        /**
         * The ";" comments among the first [limit] lines of a handling file. Only the first
         * 4096 bytes are looked at.
         */
        internal fun headComments(bytes: ByteArray, limit: Int): List<String> {
            val head = String(bytes, 0, minOf(bytes.size, 4096), Charsets.ISO_8859_1)
            return head.split('\n')
                .take(limit)
                .map { stripMarks(it).trim() }
                .filter { it.startsWith(";") }
        }

        private fun parseVehicle(line: Line): Vehicle? {
            val text = line.text
            var start = 0

            // skip leading marks and blanks, they stay in the lead of the entry
            while (true) {
                if (text.startsWith(BOM, start)) { start += BOM.length; continue }
                if (start < text.length && (text[start] == ' ' || text[start] == '\t')) { start++; continue }
                break
            }
            if (start >= text.length) return null
            val c = text[start]
            if (c !in 'A'..'Z' && c !in 'a'..'z' && c !in '0'..'9' && c != '_') return null

            // everything from ; on is a comment, not part of the entry
            var end = text.indexOf(';', start)
            if (end < 0) end = text.length
            // trailing separators belong to the tail
            while (end > start && isSeparator(text[end - 1])) end--

            val tokens = ArrayList<String>(40)
            val separators = ArrayList<String>(40)
            var pos = start
            while (pos < end) {
                var p = pos
                while (p < end && !isSeparator(text[p])) p++
                tokens.add(text.substring(pos, p))
                pos = p
                while (p < end && isSeparator(text[p])) p++
                if (p > pos) separators.add(text.substring(pos, p))
                pos = p
            }

            // enough columns and a numeric mass
            if (tokens.size < 36) return null
            if (tokens[HandlingColumn.MASS.index][0] !in '0'..'9') return null

            return Vehicle(line, text.substring(0, start), tokens, separators, text.substring(end))
        }

        private fun isSeparator(c: Char) = c == ' ' || c == '\t' || c == '\r'
    }
}
