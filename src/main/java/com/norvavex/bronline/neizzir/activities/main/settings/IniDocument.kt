/*
 * Parses INI text into a list of lines and keeps every line verbatim, changing only the lines for
 * keys a caller writes. Comments, ordering and unknown entries therefore survive a round trip
 * through serialize. Every lookup rescans all lines through indices, which tracks the current
 * section and collects matching key lines. Reads use the last match, while writes update the first
 * match and delete the rest. The line-ending style is detected once and reused on output.
 */
package com.norvavex.bronline.neizzir.activities.main.settings

/**
 * Модуль для чтения/записи INI:
 * - Сохраняет полный текст файла
 * - Правим только те строки, которые явно трогает вызывающий код
 * - Не добавляет пустую строку перед новой секцией в пустом файле
 */
class IniDocument(text: String = "") {
	/**
	 * A single CRLF anywhere in the input makes all output use CRLF; otherwise LF is used.
	 */
	private val newline: String = if ("\r\n" in text) "\r\n" else "\n"
	/**
	 * A trailing line break produces an empty last element, which is dropped so serialize does not
	 * double it: "a=1\n" gives ["a=1"].
	 */
	private val lines: MutableList<String> = if (text.isEmpty()) mutableListOf() else text.split("\r\n|\n|\r".toRegex()).toMutableList().also { if (it.lastOrNull() == "") it.removeAt(it.lastIndex) }

	/**
	 * The BOM is stripped so a header on the first line still matches, and "[ Video ]" yields
	 * "Video".
	 */
	private fun header(l: String): String? = l.trim().removePrefix("\uFEFF").takeIf { it.startsWith("[") && it.endsWith("]") }?.let { it.substring(1, it.length - 1) }?.trim()

	/**
	 * Comment lines and lines without '=' give null, and " w = 5" gives "w".
	 */
	private fun entryKey(l: String): String? = l.trim().removePrefix("\uFEFF").takeUnless { it.startsWith(";") || it.startsWith("#") }?.takeIf { '=' in it }?.substringBefore('=')?.trim()?.takeIf { it.isNotEmpty() }

	/**
	 * Lines before any header belong to section "", and header lines are never included. Sections
	 * and keys match case-sensitively.
	 */
	private fun indices(section: String, key: String): List<Int> {
		var current = ""
		return lines.indices.filter { i ->
			header(lines[i])?.let { current = it; return@filter false }
			current == section && entryKey(lines[i]) == key
		}
	}

	fun readString(section: String, key: String): String? = indices(section, key).lastOrNull()?.let { lines[it].substringAfter('=').trim() }
	/**
	 * "3.0" reads as 3, while "3.5", NaN or values outside the Int range fall back to
	 * defaultValue.
	 */
	fun readInt(section: String, key: String, defaultValue: Int = 0): Int = readString(section, key)?.toDoubleOrNull()?.takeIf { it.isFinite() && it % 1.0 == 0.0 && it in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() }?.toInt() ?: defaultValue
	fun readFloat(section: String, key: String, defaultValue: Float = 0f): Float = readString(section, key)?.toFloatOrNull()?.takeIf { it.isFinite() } ?: defaultValue

	fun writeValue(section: String, key: String, value: Int) = writeValue(section, key, value.toString())
	/**
	 * NaN and infinities fail the require with IllegalArgumentException.
	 */
	fun writeValue(section: String, key: String, value: Float): Unit = value.toDouble().let { require(it.isFinite()) }.let { writeValue(section, key, value.toString()) }
	fun writeValue(section: String, key: String, value: String) {
		// These checks keep a written value from starting a new line, header or key.
		require(section.isNotBlank() && section.none { it == '\n' || it == '\r' || it == '[' || it == ']' })
		require(key.isNotBlank() && key.none { it == '\n' || it == '\r' || it == '=' })
		require(value.none { it == '\n' || it == '\r' })
		indices(section, key).let { idxList -> when {
			idxList.isNotEmpty() -> {
				if (idxList.size == 1 && readString(section, key) == value) return
				val i = idxList.first()
				// The text before '=' and the whitespace after it are kept, so "w = 5" written
				// with 7 becomes "w = 7".
				lines[i] = lines[i].substringBefore('=') + '=' + lines[i].substringAfter('=').takeWhile { it == ' ' || it == '\t' } + value
				// Duplicates are removed from the end so earlier removals do not shift the indices
				// still to be removed.
				idxList.drop(1).asReversed().forEach { lines.removeAt(it) }
			}
			else -> {
				// The last header with this name is used, and the new key goes before the next
				// header that follows it.
				val h = lines.indexOfLast { header(it) == section }
				// A blank separator is added only when the file is non-empty and its last line is
				// not blank.
				if (h == -1) { if (lines.isNotEmpty() && lines.last().isNotBlank()) lines.add(""); lines.add("[$section]") }
				// Вставляем в конец секции: перед следующим заголовком или в конец файла
				lines.add(h.takeIf { it != -1 }?.let { (it + 1 until lines.size).firstOrNull { i -> header(lines[i]) != null } } ?: lines.size, "$key=$value")
			}
		} }
	}

	fun ensureDefaults(defaults: Map<String, Map<String, String>>) {
		// Only missing keys are written, so existing values are kept, including empty ones.
		defaults.forEach { (s, ks) -> ks.forEach { if (readString(s, it.key) == null) writeValue(s, it.key, it.value) } }
	}

	fun ensureComment(comment: String) {
		require(comment.startsWith("#") || comment.startsWith(";"))
		// The comment is appended at the end unless an identical trimmed line already exists.
		if (lines.none { it.trim() == comment }) lines.add(comment)
	}

	/**
	 * An empty document gives "", and any other document always ends with a line break.
	 */
	fun serialize(): String = if (lines.isEmpty()) "" else lines.joinToString(newline) + newline
}
