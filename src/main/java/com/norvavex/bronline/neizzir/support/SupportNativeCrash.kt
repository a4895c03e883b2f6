/*
 * Reads native crash dumps and turns each one into a JSON summary. `collect` looks for the dump in
 * two candidate paths, each with its `.progress` companion. It reads up to `MAX_FILE` bytes of
 * every file found and passes the text to `summarize`, together with the on-disk sizes of the two
 * libraries. `summarize` parses the header, the register line, stack lines and breadcrumbs. It
 * then uses `locate` to turn addresses into module offsets, with module bases taken from the
 * `client` and `self` registers.
 */
package com.norvavex.bronline.neizzir.support

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Чтение дампа `kolson_crash_last.txt` (и его `.progress`), который пишет libkolson.so.
 *
 * Адреса переводятся в «модуль+0x…» простым вычитанием базы модуля, без символов.
 * Адрес вне известных модулей помечается как «other».
 */
object SupportNativeCrash {

  /** Сколько байт файла читается. */
  private const val MAX_FILE = 512 * 1024
  /**
   * Caps how many located stack entries go into `stackCodeAddresses`. Addresses that resolve to
   * "other" do not count toward it.
   */
  private const val MAX_CANDIDATES = 40

  class Module(val name: String, val base: Long, val size: Long)

  fun collect(context: Context): JSONObject = JSONObject().apply {
    val app = context.applicationContext
    val libDir = File(app.applicationInfo.nativeLibraryDir)
    val sizes = mapOf(
      "client" to File(libDir, "libblackrussia-client.so").length(),
      "kolson" to File(libDir, "libkolson.so").length()
    )
    val candidates = buildList {
      app.getExternalFilesDir(null)?.let { add(File(it, "NEIZZIR/kolson_crash_last.txt")) }
      add(File("/storage/emulated/0/Android/data/${app.packageName}/kolson_crash_last.txt"))
    }
    val files = JSONArray()
    for (base in candidates) {
      // A base file and its `.progress` file are handled independently, and paths that are not
      // regular files are skipped.
      for (file in arrayOf(base, File("${base.path}.progress")).filter { it.isFile }) {
        // If reading or parsing fails, the item holds only the exception class name, but it still
        // gets the file metadata below.
        val item = runCatching {
          summarize(
            file.readBytes().take(MAX_FILE).toByteArray().toString(Charsets.UTF_8),
            sizes
          )
        }
          .getOrElse { JSONObject().put("error", it.javaClass.name) }
        item.put("file", file.name)
        item.put("modifiedAt", file.lastModified())
        // Integer division rounds down to whole minutes, so 150000 ms gives 2.
        item.put("ageMin", (System.currentTimeMillis() - file.lastModified()) / 60000)
        item.put("bytes", file.length())
        files.put(item)
      }
    }
    put("files", files)
    put("note", "signal=0 — это не краш, а отметки последнего обычного запуска")
  }

  /** Разбор текста дампа, без Context. */
  fun summarize(text: String, sizes: Map<String, Long>): JSONObject = JSONObject().apply {
    val lines = text.lines()
    // Only the first line is searched for the header. Without a match, `signal` and
    // `breadcrumbCount` become JSON null.
    val header = lines.firstOrNull()?.let { HEADER.find(it) }
    val signal = header?.groupValues?.get(1)?.toIntOrNull()
    put("signal", signal ?: JSONObject.NULL)
    put("signalName", signalName(signal))
    // The `seq` number from the header is what gets reported here.
    put("breadcrumbCount", header?.groupValues?.get(2)?.toIntOrNull() ?: JSONObject.NULL)

    val regs = mutableMapOf<String, Long>()
    var code: String? = null
    var tid: String? = null
    // Registers are read only from the second line, and only if it starts with "code=". `code` and
    // `tid` stay strings. Any other key whose value does not parse as hex is dropped.
    lines.getOrNull(1)?.takeIf { it.startsWith("code=") }?.let { line ->
      PAIR.findAll(line).forEach { m ->
        when (val k = m.groupValues[1]) {
          "code" -> code = m.groupValues[2]
          "tid" -> tid = m.groupValues[2]
          else -> address(m.groupValues[2])?.let { regs[k] = it }
        }
      }
    }
    // A zero or missing base yields no module. Each module's range is the library file length plus
    // `SLACK`, and a missing size counts as 0.
    val modules = listOfNotNull(
      regs["client"]?.takeIf { it != 0L }
        ?.let { Module("client", it, (sizes["client"] ?: 0L) + SLACK) },
      regs["self"]?.takeIf { it != 0L }
        ?.let { Module("kolson", it, (sizes["kolson"] ?: 0L) + SLACK) }
    )
    code?.let { put("code", it) }
    tid?.let { put("tid", it) }
    regs["fault"]?.let {
      put("faultAddress", "0x${java.lang.Long.toHexString(it)}")
      put("faultIn", locate(it, modules))
    }
    regs["pc"]?.let { put("pc", locate(it, modules)) }
    regs["lr"]?.let { put("lr", locate(it, modules)) }

    val stack = JSONArray()
    val crumbs = JSONArray()
    lines.drop(1).forEach { line ->
      when {
        STACK.find(line) != null -> {
          if (stack.length() < MAX_CANDIDATES) {
            // The address is the third space-separated token, the 16-digit value after the `0x`
            // one. Only addresses that land inside a module are kept.
            line.split(' ').getOrNull(2)?.removePrefix("0x")
              ?.toULongOrNull(16)?.toLong()?.let { addr ->
                locate(addr, modules).takeIf { it != "other" }?.let { stack.put(it) }
              }
          }
        }
        // Register, memory and code lines are skipped so they are not taken as breadcrumbs. For
        // breadcrumbs, the first number is dropped and the text is cut to 96 characters.
        line.startsWith("x") || line.startsWith("mem_") || line.startsWith("code=") -> Unit
        else -> CRUMB.find(line)?.let { crumbs.put("${it.groupValues[2]} ${it.groupValues[3].take(96)}") }
      }
    }
    put("stackCodeAddresses", stack)
    put("breadcrumbs", crumbs)
  }

  // "(nil)" и пустое значение считаются нулём.
  private fun address(raw: String): Long? {
    val s = raw.removePrefix("0x").removePrefix("0X")
    // For example, "0x(nil)" returns 0, which later keeps that register from becoming a module
    // base.
    if (s == "(nil)" || s.isEmpty()) return 0L
    // Parsing as unsigned lets full 64-bit values through. For example, "ffffffffffffffff" becomes
    // -1.
    return s.toULongOrNull(16)?.toLong()
  }

  private fun locate(addr: Long, modules: List<Module>): String {
    for (m in modules) {
      val offset = addr - m.base
      // The first module whose range holds the offset wins. For example, base 0x7000 and address
      // 0x7010 give "client+0x10".
      if (offset in 0 until m.size) return "${m.name}+0x${java.lang.Long.toHexString(offset)}"
    }
    return "other"
  }

  private fun signalName(signal: Int?): String = when (signal) {
    null -> "?"
    0 -> "нет (обычный запуск)"
    4 -> "SIGILL"
    6 -> "SIGABRT"
    7 -> "SIGBUS"
    11 -> "SIGSEGV"
    else -> "signal $signal"
  }

  /** Запас сверх размера файла библиотеки при проверке попадания адреса в модуль. */
  private const val SLACK = 16L * 1024 * 1024

  private val HEADER = Regex("""signal=(-?\d+) seq=(\d+)""")
  private val PAIR = Regex("""(\w+)=(\S+)""")
  private val STACK = Regex("""^stack (0x[0-9a-fA-F]+) ([0-9a-fA-F]{16})$""")
  private val CRUMB = Regex("""^(\d+) (\d+) (.+)$""")
}
