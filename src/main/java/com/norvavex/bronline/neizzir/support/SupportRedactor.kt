package com.norvavex.bronline.neizzir.support

/**
 * Локальное маскирование секретов в тексте диагностики: известные значения, значения
 * чувствительных полей, e-mail, длинные hex-строки и IPv4-адреса.
 */
class SupportRedactor(
  secrets: Collection<String>,
  /** hex-значения, которые не маскируются даже будучи длинными. */
  keepHex: Collection<String> = emptyList(),
  private val keepIps: Set<String> = SERVER_IPS,
  private val enabled: Boolean = true,
) {

  /** Сколько замен сделано каждого вида. */
  val counts: LinkedHashMap<String, Int> = LinkedHashMap()

  /**
   * Values shorter than MIN_SECRET after trimming are ignored. Sorting longest first means a value
   * that contains a shorter one is masked whole.
   */
  private val secretValues = secrets
    .map(String::trim)
    .filter { it.length >= MIN_SECRET }
    .distinct()
    .sortedByDescending { it.length }
  private val keptHex = keepHex.map { it.lowercase() }.toSet()

  fun redact(text: String): String {
    if (!enabled) return text
    var out = text

    for (secret in secretValues) {
      var hits = 0
      var from = 0
      while (true) {
        // This counts non-overlapping, case-insensitive hits, the same ones replace() masks.
        val i = out.indexOf(secret, from, ignoreCase = true)
        if (i < 0) break
        hits++
        from = i + secret.length
      }
      if (hits > 0) {
        out = out.replace(secret, MASK, ignoreCase = true)
        count("known_value", hits)
      }
    }

    // The lookahead skips values already masked as known values, so they are not counted twice.
    out = ASSIGNMENT.replace(out) {
      count("named_value", 1)
      it.groupValues[1] + it.groupValues[2] + MASK
    }
    out = BEARER.replace(out) {
      count("named_value", 1)
      it.groupValues[1] + MASK
    }

    out = EMAIL.replace(out) {
      count("email", 1)
      EMAIL_MASK
    }
    // Остаются первые 8 символов и длина.
    out = HEX.replace(out) { match ->
      if (match.value.lowercase() in keptHex) match.value else {
        // A 40-digit value becomes its first 8 digits followed by "…[hex:40]". Keep-list entries
        // are compared without regard to case.
        count("hex", 1)
        "${match.value.take(8)}…[hex:${match.value.length}]"
      }
    }

    // Оставленные адреса, loopback и 0.0.0.0 не трогаем
    out = IPV4.replace(out) { match ->
      if (match.value in keepIps || match.value.startsWith("127.") || match.value == "0.0.0.0") {
        match.value
      } else {
        count("ipv4", 1)
        "[ip]"
      }
    }
    return out
  }

  /**
   * Counts accumulate over every redact call on this instance.
   */
  private fun count(kind: String, hits: Int) {
    counts[kind] = (counts[kind] ?: 0) + hits
  }

  companion object {
    const val MASK = "[скрыто]"
    private const val EMAIL_MASK = "[email]"

    // Более короткие известные значения не ищутся
    private const val MIN_SECRET = 6

    /** Адреса, которые по умолчанию не маскируются. */
    val SERVER_IPS = setOf("203.0.113.10", "203.0.113.11")

    /** Значение после имени чувствительного поля. */
    private val ASSIGNMENT = Regex(
      """(?i)("?\b(?:key|token|ticket|password|passwd|secret|android_id|androidid|hwid|session|cookie)\b"?)(\s*[=:]\s*"?)(?!\[скрыто)([^\s",;&}\]]+)"""
    )
    /**
     * Only tokens of 8 or more characters are masked.
     */
    private val BEARER = Regex(
      """(?i)(\b(?:authorization|bearer)\b\s*[:=]?\s*(?:bearer\s+)?)(?!\[скрыто])([A-Za-z0-9._~+/=-]{8,})"""
    )

    private val EMAIL =
      Regex("""[A-Za-z0-9._%+-]{2,}@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
    /**
     * Matches runs of 32 or more hex digits that no other hex digit borders.
     */
    private val HEX = Regex("""(?<![0-9A-Fa-f])[0-9A-Fa-f]{32,}(?![0-9A-Fa-f])""")

    /** Четыре октета 0–255, не входящие в более длинную цепочку цифр и точек. */
    private val IPV4 = Regex(
      """(?<![0-9.])(?:25[0-5]|2[0-4]\d|1?\d?\d)(?:\.(?:25[0-5]|2[0-4]\d|1?\d?\d)){3}(?![0-9.])"""
    )
  }
}
