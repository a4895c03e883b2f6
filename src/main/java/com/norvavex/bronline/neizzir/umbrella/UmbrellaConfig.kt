/*
 * Reads and rewrites a command stored on the first line of a config file as
 * "menu_command=<command>". validate and commandPattern set which commands are allowed. read
 * returns DEFAULT_COMMAND whenever anything fails. write backs up the file, writes
 * replaceFirstLine's output to a temporary file and swaps it in through replace, synchronized on
 * this object.
 */
package com.norvavex.bronline.neizzir.umbrella

import java.io.BufferedInputStream
import java.io.File

object UmbrellaConfig {
    const val DEFAULT_COMMAND = "/umbrella"
    /**
     * A slash plus 1 to 14 letters, digits or underscores: "/umbrella" matches, "/" and "/a-b" do
     * not.
     */
    private val commandPattern = Regex("/[A-Za-z0-9_]{1,14}")

    fun validate(command: String, kolsonCommand: String) {
        require(commandPattern.matches(command)) {
            "Команда: / и от 1 до 14 латинских букв, цифр или _"
        }
        require(!command.equals(kolsonCommand, ignoreCase = true)) {
            "Команда уже используется меню Kolson"
        }
    }

    // Only the first line (at most 128 characters) is read; anything invalid falls back to the default command.
    fun read(file: File): String = runCatching {
        BufferedInputStream(file.inputStream(), DEFAULT_BUFFER_SIZE).use { input ->
            val value = StringBuilder()
            var candidate = DEFAULT_COMMAND
            // If 128 bytes pass with no newline or end of stream, candidate stays DEFAULT_COMMAND.
            for (i in 0 until 128) {
                val char = input.read()
                if (char == -1 || char == '\n'.code) {
                    // The prefix is optional, so a bare "/x" line is also accepted.
                    candidate = value.toString().trimEnd('\r').removePrefix("menu_command=")
                    break
                }
                value.append(char.toChar())
            }
            candidate
        }
    }
        .getOrNull()
        ?.takeIf(commandPattern::matches)
        ?: DEFAULT_COMMAND

    fun replaceFirstLine(old: ByteArray, command: String): ByteArray {
        require(commandPattern.matches(command))
        val end = old.indexOf('\n'.code.toByte())
        // Keeps the file's line ending. For "menu_command=/a\r\nx=1", end is 16, so newline is
        // "\r\n" and tail is "x=1". With no newline at all, end is -1 and the whole old content is
        // replaced.
        val newline = if (end > 0 && old[end - 1] == '\r'.code.toByte()) "\r\n" else "\n"
        val tail = if (end >= 0) old.copyOfRange(end + 1, old.size) else ByteArray(0)
        return "menu_command=$command$newline".toByteArray(Charsets.US_ASCII) + tail
    }

    // Keeps a backup of the current file, writes the new content to a temporary file and then swaps it in.
    @Synchronized
    fun write(file: File, command: String, replace: (File, File) -> Boolean = File::renameTo) {
        require(!file.exists() || file.length() <= 16 * 1024 * 1024) {
            "Файл config.umbr слишком большой"
        }
        file.parentFile?.mkdirs()
        val original = if (file.exists()) file.readBytes() else ByteArray(0)
        val temporary = File(file.parentFile, "${file.name}.neizzir.tmp")
        val backup = File(file.parentFile, "${file.name}.neizzir.bak")
        if (file.exists()) {
            backup.outputStream().use {
                it.write(original)
                // The backup is synced to disk before the replacement starts.
                it.fd.sync()
            }
        }
        try {
            temporary.outputStream().use {
                it.write(replaceFirstLine(original, command))
                it.fd.sync()
            }
            // On failure this throws IllegalStateException and leaves the original file unchanged.
            check(replace(temporary, file)) {
                "Не удалось заменить config.umbr; исходный файл сохранён"
            }
        } finally {
            temporary.delete()
        }
    }
}
