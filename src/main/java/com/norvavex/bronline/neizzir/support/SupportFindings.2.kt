package com.norvavex.bronline.neizzir.support

/**
 * Разбирает собранные данные и выносит **выводы** — то, что пользователь и служба
 * поддержки видят первым. Детали остаются ниже, для желающих проверить.
 *
 * Финдинг появляется только там, где данных хватает для вывода.
 */
object SupportFindings {

    class Finding(
        val id: String,
        val level: String,
        val title: String,
        val detail: String,
        val advice: String,
    )

    private fun authorization(input: Input, found: MutableList<Finding>) {
        val status = input.journal.lastOrNull { stage(it) == "J2_security_status" }
        val security = status?.let { field(it, "status") }
        val tlsFailures = Regex("""tls open host=(\S+) port=(\d+)[^\n]*failed exception=(\S+) message=([^\n]*)""")
            .findAll(input.logcat).toList()
        /**
         * The journal reason wins unless it is empty or "unavailable". Otherwise the last
         * "base-only mode enabled:" line in logcat is used, and the result is empty if neither
         * exists.
         */
        val reason = status?.let { field(it, "reason") }
            ?.takeIf { it.isNotEmpty() && it != "unavailable" }
            ?: Regex("""base-only mode enabled: ([^\n]+)""").findAll(input.logcat).lastOrNull()
                ?.groupValues?.get(1)?.trim().orEmpty()

        val network = input.environment?.optJSONObject("network")

        /**
         * No finding unless the journal status is "10" or "20" or at least one TLS failure was
         * logged.
         */
        if (security != "10" && security != "20" && tlsFailures.isEmpty()) return
        /**
         * TLS failures alone, with another status and no reason, still add nothing.
         */
        if (security == "10" || security == "20" || reason.isNotEmpty()) {
            val head = when (security) {
                "20" -> "Библиотека работает в базовом режиме (без Premium и без входа на защищённые серверы)"
                "10" -> "Библиотека не доверяет среде: авторизация не завершена"
                else -> "При входе соединение с сервером авторизации обрывалось"
            }
            val detail = StringBuilder(head)
            if (reason.isNotEmpty()) detail.append(". Причина от библиотеки: «$reason» — ${SupportTrace.explain(reason)}")
            var advice =
                "Сверить время входа с аудитом сервера авторизации: точная причина отказа записана там."
            // Matched by substring, so any reason containing "timeout" or "connect failed" counts,
            // as does any logged TLS failure.
            val networkTrouble = reason.contains("connect failed") ||
                reason.contains("timeout") || tlsFailures.isNotEmpty()
            if (networkTrouble) {
                if (tlsFailures.isNotEmpty()) {
                    // Only the most recent failure is described. Groups are host, port, exception
                    // and message; "javax.net.ssl.SSLHandshakeException" is shortened to
                    // "SSLHandshakeException".
                    val last = tlsFailures.last().groupValues
                    detail.append(
                        ". Защищённое соединение с ${last[1]}:${last[2]} не устанавливается: " +
                            "${last[3].substringAfterLast('.')} — ${last[4].trim()} " +
                            "(обрывов за сеанс: ${tlsFailures.size})",
                    )
                }
                // Состояние сети на телефоне: тип сети, VPN, частный DNS, прокси,
                // оператор и проба портов.
                if (network != null) {
                    val probes = network.optJSONArray("probes")
                    val probeParts = ArrayList<String>()
                    if (probes != null) {
                        for (i in 0 until probes.length()) {
                            // Non-object probe entries are skipped, not reported.
                            val p = probes.optJSONObject(i) ?: continue
                            probeParts.add(
                                "${p.optString("name")}:${p.optInt("port")} — " + if (p.optBoolean("tcp"))
                                    "открывается за ${p.optLong("ms")} мс" else
                                    "не открывается (${p.optString("error")})",
                            )
                        }
                    }
                    detail.append(
                        ". Сеть сейчас: ${network.optJSONArray("transports")?.join("+")?.replace("\"", "") ?: "неизвестно"}" +
                            (if (network.optBoolean("vpn")) ", VPN включён" else "") +
                            (if (network.optBoolean("privateDns")) ", частный DNS ${network.optString("privateDnsServer")}" else "") +
                            (if (network.optBoolean("httpProxy") || network.optBoolean("systemProxy")) ", задан прокси" else "") +
                            ", оператор ${network.optInt("mcc")}-${network.optInt("mnc")}" +
                            ". Проверка портов: ${probeParts.joinToString("; ")}",
                    )
                }
                // Any network trouble replaces the default audit advice.
                advice =
                    "Ключ проверяется по HTTPS и проходит, а устройство подтверждается отдельным " +
                        "соединением на порт 4041 — его обрывает сеть (оператор, VPN, блокировщик " +
                        "рекламы или антивирус). Проверить вход через другую сеть (Wi-Fi вместо " +
                        "мобильной или наоборот) и с выключенным VPN."
                // Network data may be absent here, since this block is not inside the network
                // check above.
                val tls = network?.optJSONArray("tls")
                if (tls != null && tls.length() > 0) {
                    val tlsLines = (0 until tls.length()).map { tls.optString(it) }
                    detail.append(". Проба соединения: ").append(tlsLines.joinToString("; "))
                    val vpnOpen = network != null && network.optBoolean("vpn")
                    val serviceAccepts = tlsLines.any { it.contains(" default: ok") }
                    // При включённом VPN быстрый (до 15 мс) отказ минимум по двум пробам
                    // означает, что ответил сам VPN на телефоне.
                    val answeredLocallyBeforeSni = vpnOpen &&
                        tlsLines.count { it.contains(" default: fail") }.let { count ->
                            count >= 2 && tlsLines.filter { it.contains(" default: fail") }
                                .all { (Regex("tcpMs=([0-9]+)").find(it)?.groupValues?.get(1)?.toIntOrNull() ?: 999) <= 15 }
                        }
                    // Итог пробы с заданным префиксом (регион и вариант подключения).
                    fun ok(lines: List<String>, prefix: String) =
                        lines.any { it.contains("$prefix: ok") }
                    // The branches below are tried in order and the first match wins. Bypass-VPN
                    // success is checked before the local-VPN answer, and the pin=0 check comes
                    // before the serverName and tls12 retries.
                    fun failed(lines: List<String>, prefix: String) =
                        lines.any { it.contains("$prefix: fail") }
                    // Вердикт по пробам уточняет общий совет.
                    val verdict = when {
                        failed(tlsLines, "RU default") && ok(tlsLines, "RU aroundVpn") ||
                            failed(tlsLines, "EU default") && ok(tlsLines, "EU aroundVpn") ->
                            "В обход VPN соединение проходит: порт 4041 не пропускает VPN-приложение на телефоне. " +
                                "Клиент теперь сам подключается к серверу авторизации в обход VPN, когда через VPN не вышло."
                        // A fail line without tcpMs counts as 999 ms, so it blocks the
                        // local-answer verdict. At least two default failures, all at 15 ms or
                        // less, are required.
                        answeredLocallyBeforeSni &&
                            (failed(tlsLines, "RU aroundVpn") || failed(tlsLines, "EU aroundVpn")) ->
                            "Соединение принимает само VPN-приложение и дальше не пропускает, а обойти " +
                                "его VPN не разрешает. Нужно выключить VPN или исключить лаунчер из VPN " +
                                "(раздельное туннелирование)."
                        answeredLocallyBeforeSni ->
                            "Соединение принимает само VPN-приложение на телефоне (ответ за миллисекунды " +
                                "от серверов в разных странах) и дальше порт 4041 не пропускает. Нужно " +
                                "выключить VPN или исключить лаунчер из VPN (раздельное туннелирование); " +
                                "смена Wi-Fi на мобильную сеть при включённом VPN не поможет."
                        // A default probe that succeeds with pin=0 still counts as interception,
                        // ahead of the later checks.
                        tlsLines.any { it.contains(" default: ok") && it.contains("pin=0") } ->
                            "Сервер отвечает чужим ключом: соединение на порт 4041 перехватывает фильтр или прокси на устройстве либо в сети."
                        failed(tlsLines, "RU default") && ok(tlsLines, "RU serverName") ||
                            failed(tlsLines, "EU default") && ok(tlsLines, "EU serverName") ->
                            "С именем сервера в запросе соединение проходит: сеть не пропускает TLS без имени сервера. " +
                                "Клиент теперь сам повторяет попытку с именем."
                        failed(tlsLines, "RU default") && ok(tlsLines, "RU tls12") ||
                            failed(tlsLines, "EU default") && ok(tlsLines, "EU tls12") ->
                            "По TLS 1.2 соединение проходит, по TLS 1.3 нет: сеть режет TLS 1.3."
                        tlsLines.any { it.contains(" idle: closed by peer") } ->
                            "Соединение закрывается ещё до начала рукопожатия: его рвёт сеть или лимит соединений на сервере."
                        // Used only when no more specific pattern matched.
                        serviceAccepts ->
                            "Сейчас соединение проходит: обрыв был временным либо зависел от сети в момент входа."
                        else -> ""
                    }
                    // The verdict goes before the general advice, so the reader sees the specific
                    // cause first.
                    if (verdict.isNotEmpty()) advice = "$verdict $advice"
                }
            } else if (reason.contains("registration denied")) {
                advice = "Сервер авторизации не принял ключ устройства: смотрите находку про аттестацию и аудит сервера."
            } else if (reason.contains("Android ID")) {
                advice = "Смотрите находку про Android ID."
            }
            // The closing period is added once here, because every detail fragment starts with ".
            // ".
            found.add(Finding(
                "authorization", "problem", "Авторизация устройства не пройдена", detail.append('.').toString(), advice,
            ))
        }
    }
}
