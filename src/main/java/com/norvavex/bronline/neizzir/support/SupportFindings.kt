/*
 * Turns a diagnostic snapshot (structured journal lines, a logcat dump and several optional JSON
 * sections) into an ordered list of findings, each with an id, a level, a title, a detail text and
 * an advice text. analyze runs a fixed sequence of rule groups that all read the same Input and
 * append zero or more findings to one shared mutable list, so output order follows that call
 * order. Journal lines are read through named-field lookups delegated to SupportAnalysis. Logcat
 * is scanned with substring checks and regular expressions that usually keep only the last match.
 * toJson and toText then render the finished list for export or for a readable report.
 */
package com.norvavex.bronline.neizzir.support

import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Превращает структурные строки журнала в выводы: [PROBLEM] или [NOTE].
 *
 * Разбирает собранные данные и выносит **выводы** — то, что пользователь и служба
 * поддержки видят первым. Детали остаются ниже, для желающих проверить.
 *
 * Финдинг появляется только там, где данных хватает для вывода.
 *
 * Neizzir — правило-движок. Разбирает диагностический снимок ([Input]) и выдаёт
 * список [Finding].
 */
object SupportFindings {

    /** Одно наблюдение. */
    class Finding(
        val id: String,
        val level: String,     // "problem" — проблема, иначе заметка
        val title: String,
        val detail: String,
        val advice: String
    )

    /**
     * The two level values. toText tags a finding as a problem only when its level equals
     * "problem", so any other value is shown as a note. Several rule groups pass these same
     * strings as literals, so they must stay equal to them.
     */
    const val PROBLEM = "problem"
    const val NOTE = "note"

    /**
     * Every journal lookup goes through this wrapper. Each rule treats the nullable result as that
     * field's value on the given line, and null as "not recorded".
     */
    private fun field(line: String, name: String): String? = SupportAnalysis.field(line, name)

    /**
     * The "stage" field names the journal event, for example "P9_launch_cancelled". Rules select
     * lines by exact equality on it, so a renamed stage silently stops matching.
     */
    private fun stage(line: String): String? = field(line, "stage")

    /**
     * Each call builds a fresh list, and no group removes or reorders entries. The result is
     * grouped by rule in the order of the calls below. An empty list means no rule had enough data
     * to conclude anything.
     */
    @Throws(JSONException::class)
    fun analyze(input: Input): List<Finding> {
        val found = mutableListOf<Finding>()
        launch(input, found)
        authorization(input, found)
        aroundVpn(input, found)
        game(input, found)
        exits(input, found)
        androidId(input, found)
        attestation(input, found)
        environment(input, found)
        server(input, found)
        return found
    }

    // --- группа «запуск» ------------------------------------------------

    private fun launch(input: Input, out: MutableList<Finding>) {
        // Launch rules read only the journal. The cancellation finding is a problem, while the two
        // cache findings below are always notes and can appear alongside it.
        val j = input.journal
        // Only the most recent cancellation is reported, even when the journal holds several.
        val cancelled = j.lastOrNull { stage(it) == "P9_launch_cancelled" }
        if (cancelled != null) {
            // lastIndexOf compares by string equality. Because cancelled is already the last
            // matching line, this yields its own position.
            val idx = j.lastIndexOf(cancelled)
            val msg = field(cancelled, "msg").orEmpty()
            // Path-part records are collected from up to 40 lines before the cancellation through
            // the end of the journal. For example, idx 100 starts the window at 60, and idx 10
            // starts it at 0 because max keeps the start from going negative.
            val parts = j.subList(max(0, idx - 40), j.size)
                .filter { stage(it) == "P8_path_part" }

            // Missing "at" or "cls" fields are interpolated by Kotlin as the text "null". The
            // message falls back to an empty string through orEmpty.
            val detail = StringBuilder(
                "Запуск отменён на этапе «${field(cancelled, "at")}»: " +
                    "${field(cancelled, "cls")}: $msg."
            )
            // Frames are appended only when the field is present and non-empty.
            field(cancelled, "frames").takeUnless { it.isNullOrEmpty() }?.let {
                detail.append(" Место в коде: $it.")
            }
            // This default advice survives when there are no path parts, or when parts exist but
            // none differ (the else branch below).
            var advice = "Пришлите этот отчёт разработчику: место и причина записаны выше."
            if (parts.isNotEmpty()) {
                // A real variant is a part whose resolved path differs (same=false) in more than
                // letter case. Because the when tests it first, it outranks a case-only fork when
                // both exist.
                val variant = parts.firstOrNull {
                    field(it, "same") == "false" && field(it, "caseOnly") != "true"
                }
                val caseFork = parts.firstOrNull { field(it, "caseOnly") == "true" }
                when {
                    variant != null -> {
                        detail.append(
                            " Часть пути «${field(variant, "name")}» ведёт в другое место"
                        )
                        // The canonical path is shown after an ellipsis only when recorded and
                        // non-empty.
                        field(variant, "canonical").takeUnless { it.isNullOrEmpty() }
                            ?.let { detail.append(" (…$it)") }
                        // link=true selects the symbolic-link wording. Any other value means the
                        // system resolves a different real path without reporting a link.
                        detail.append(
                            if (field(variant, "link") == "true") ": это символьная ссылка."
                            else ": система отдаёт для неё другой настоящий путь, хотя ссылкой она не числится."
                        )
                        advice = "Удалите или переименуйте эту папку/файл в данных игры " +
                            "(её могла создать сборка, файловый менеджер или клонер) " +
                            "и запустите игру снова."
                    }
                    // Reached only when no variant exists. The advice switches to the case-only
                    // explanation, and the detail quotes the stored spelling.
                    caseFork != null -> {
                        detail.append(
                            " Часть пути «${field(caseFork, "name")}» записана на диске в другом регистре (${field(caseFork, "stored")}); ссылки нет."
                        )
                        advice = "Это отличие только в регистре букв; актуальный лаунчер такой путь принимает. " +
                            "Если запуск всё равно отменён — нужен этот отчёт."
                    }
                    else ->
                        detail.append(" По частям пути расхождений не найдено: причина не в ссылке на диске.")
                }
            }
            // At most one cancellation finding per snapshot, under the fixed id
            // "launch_cancelled".
            out += Finding(
                "launch_cancelled", PROBLEM, "Запуск игры отменён", detail.toString(), advice
            )
        }

        // P2/P3 — только заметки, не проблемы.
        j.lastOrNull { stage(it) == "P2_cache_small" }?.let {
            // Uses only the last P2 line. The size is quoted exactly as recorded in the "mb"
            // field.
            out += Finding(
                "game_not_downloaded", NOTE, "Игра не загружена",
                "Кэш игры занимает ${field(it, "mb")} МБ — это не повреждение, файлы игры ещё не скачаны или скачаны не полностью.",
                "Нажать «Загрузить игру» и дождаться конца загрузки."
            )
        }
        // The first mismatches are appended only when "first" is non-empty. For example,
        // state=bad, mismatches=3 and no "first" produce "Состояние: bad, несовпадений: 3."
        j.lastOrNull { stage(it) == "P3_cache_invalid" }?.let {
            out += Finding(
                "cache_invalid", NOTE, "Проверка кэша игры не пройдена",
                "Состояние: ${field(it, "state")}, несовпадений: ${field(it, "mismatches")}" +
                    (field(it, "first").takeUnless { it.isNullOrEmpty() }?.let { ", первые: $it" }
                        ?: "") + ".",
                "«Починить игру» докачает эти файлы."
            )
        }
    }

    /**
     * Produces at most one "authorization" finding. It combines the last J2 security status, every
     * TLS failure logged in logcat, and the optional network section of the environment.
     */
    private fun authorization(input: Input, found: MutableList<Finding>) {
        val status = input.journal.lastOrNull { stage(it) == "J2_security_status" }
        // Only the status values "10" and "20" are treated as failures here. Any other value, or
        // no J2 line at all, counts as not failing.
        val security = status?.let { field(it, "status") }
        // Each match captures host, port, exception class and message from a "tls open … failed"
        // logcat line. All matches are kept so the session total can be reported.
        val tlsFailures = Regex("""tls open host=(\S+) port=(\d+)[^\n]*failed exception=(\S+) message=([^\n]*)""")
            .findAll(input.logcat).toList()
        // The reason comes from the J2 line unless it is empty or "unavailable". Otherwise it
        // falls back to the last "base-only mode enabled:" message in logcat, trimmed, or to an
        // empty string.
        val reason = status?.let { field(it, "reason") }
            ?.takeIf { it.isNotEmpty() && it != "unavailable" }
            ?: Regex("""base-only mode enabled: ([^\n]+)""").findAll(input.logcat).lastOrNull()
                ?.groupValues?.get(1)?.trim().orEmpty()

        // May be null. All later network details are skipped then, but the network advice still
        // applies.
        val network = input.environment?.optJSONObject("network")

        // Leaves with no finding unless the status is failing or at least one TLS failure was
        // logged.
        if (security != "10" && security != "20" && tlsFailures.isEmpty()) return
        // A session with TLS failures but a non-failing status and an empty reason passes the
        // check above yet still produces nothing here.
        if (security == "10" || security == "20" || reason.isNotEmpty()) {
            val head = when (security) {
                "20" -> "Библиотека работает в базовом режиме (без Premium и без входа на защищённые серверы)"
                "10" -> "Библиотека не доверяет среде: авторизация не завершена"
                else -> "При входе соединение с сервером авторизации обрывалось"
            }
            val detail = StringBuilder(head)
            // SupportTrace.explain supplies the readable explanation appended after the quoted
            // reason.
            if (reason.isNotEmpty()) detail.append(". Причина от библиотеки: «$reason» — ${SupportTrace.explain(reason)}")
            var advice =
                "Сверить время входа с аудитом сервера авторизации: точная причина отказа записана там."
            // Network trouble means the reason mentions "connect failed" or "timeout", or any TLS
            // failure exists. This branch is tested before the registration and Android ID
            // branches, so a reason containing both "timeout" and "registration denied" gets the
            // network advice.
            val networkTrouble = reason.contains("connect failed") ||
                reason.contains("timeout") || tlsFailures.isNotEmpty()
            if (networkTrouble) {
                if (tlsFailures.isNotEmpty()) {
                    // Only the last failure is detailed, and the exception class is cut to its
                    // simple name. For example, "javax.net.ssl.SSLHandshakeException" becomes
                    // "SSLHandshakeException". The count covers all failures.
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
                    // Each probe object renders as name:port followed by either its TCP time in ms
                    // or its error. Entries that are not objects are skipped.
                    val probes = network.optJSONArray("probes")
                    val probeParts = ArrayList<String>()
                    if (probes != null) {
                        for (i in 0 until probes.length()) {
                            val p = probes.optJSONObject(i) ?: continue
                            probeParts.add(
                                "${p.optString("name")}:${p.optInt("port")} — " + if (p.optBoolean("tcp"))
                                    "открывается за ${p.optLong("ms")} мс" else
                                    "не открывается (${p.optString("error")})",
                            )
                        }
                    }
                    // JSONArray.join quotes string elements, so the quotes are stripped:
                    // ["WIFI","VPN"] becomes WIFI+VPN. A missing array prints "неизвестно", and
                    // absent mcc or mnc print 0.
                    detail.append(
                        ". Сеть сейчас: ${network.optJSONArray("transports")?.join("+")?.replace("\"", "") ?: "неизвестно"}" +
                            (if (network.optBoolean("vpn")) ", VPN включён" else "") +
                            (if (network.optBoolean("privateDns")) ", частный DNS ${network.optString("privateDnsServer")}" else "") +
                            (if (network.optBoolean("httpProxy") || network.optBoolean("systemProxy")) ", задан прокси" else "") +
                            ", оператор ${network.optInt("mcc")}-${network.optInt("mnc")}" +
                            ". Проверка портов: ${probeParts.joinToString("; ")}",
                    )
                }
                // Overwrites the default advice whenever network trouble was detected. A probe
                // verdict may later be prefixed to it.
                advice =
                    "Ключ проверяется по HTTPS и проходит, а устройство подтверждается отдельным " +
                        "соединением на порт 4041 — его обрывает сеть (оператор, VPN, блокировщик " +
                        "рекламы или антивирус). Проверить вход через другую сеть (Wi-Fi вместо " +
                        "мобильной или наоборот) и с выключенным VPN."
                // Needs a safe call because network may be null in this branch. Each element is
                // one probe result line, read with optString.
                val tls = network?.optJSONArray("tls")
                if (tls != null && tls.length() > 0) {
                    val tlsLines = (0 until tls.length()).map { tls.optString(it) }
                    detail.append(". Проба соединения: ").append(tlsLines.joinToString("; "))
                    val vpnOpen = network != null && network.optBoolean("vpn")
                    // serviceAccepts is true when any default-route probe succeeded. In the
                    // local-answer test below, a fail line without tcpMs counts as 999 ms. With
                    // VPN on, fails at tcpMs=3 and tcpMs=12 give true, while a single fail, or one
                    // at 40 ms, gives false.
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
                    // Both helpers are plain substring tests on "<prefix>: ok" or "<prefix>:
                    // fail", with prefixes such as "RU default" or "EU tls12".
                    fun failed(lines: List<String>, prefix: String) =
                        lines.any { it.contains("$prefix: fail") }
                    // Вердикт по пробам уточняет общий совет.
                    val verdict = when {
                        // The first matching branch wins, so order encodes priority. For example,
                        // "RU default: fail" with "RU aroundVpn: ok" yields the bypass verdict
                        // even if the fast-local-answer condition also holds.
                        failed(tlsLines, "RU default") && ok(tlsLines, "RU aroundVpn") ||
                            failed(tlsLines, "EU default") && ok(tlsLines, "EU aroundVpn") ->
                            "В обход VPN соединение проходит: порт 4041 не пропускает VPN-приложение на телефоне. " +
                                "Клиент теперь сам подключается к серверу авторизации в обход VPN, когда через VPN не вышло."
                        // Local VPN answer plus a failed bypass probe in either region. This
                        // outranks the plain local-answer verdict on the next branch.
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
                        // A default probe that connected with pin=0 is read as an interception by
                        // a foreign key.
                        tlsLines.any { it.contains(" default: ok") && it.contains("pin=0") } ->
                            "Сервер отвечает чужим ключом: соединение на порт 4041 перехватывает фильтр или прокси на устройстве либо в сети."
                        // Server-name and TLS 1.2 verdicts are checked only after every VPN and
                        // key case has been ruled out.
                        failed(tlsLines, "RU default") && ok(tlsLines, "RU serverName") ||
                            failed(tlsLines, "EU default") && ok(tlsLines, "EU serverName") ->
                            "С именем сервера в запросе соединение проходит: сеть не пропускает TLS без имени сервера. " +
                                "Клиент теперь сам повторяет попытку с именем."
                        failed(tlsLines, "RU default") && ok(tlsLines, "RU tls12") ||
                            failed(tlsLines, "EU default") && ok(tlsLines, "EU tls12") ->
                            "По TLS 1.2 соединение проходит, по TLS 1.3 нет: сеть режет TLS 1.3."
                        // A peer close during the idle probe outranks the generic "now passes"
                        // verdict below.
                        tlsLines.any { it.contains(" idle: closed by peer") } ->
                            "Соединение закрывается ещё до начала рукопожатия: его рвёт сеть или лимит соединений на сервере."
                        serviceAccepts ->
                            "Сейчас соединение проходит: обрыв был временным либо зависел от сети в момент входа."
                        else -> ""
                    }
                    // An empty verdict leaves the network advice unchanged.
                    if (verdict.isNotEmpty()) advice = "$verdict $advice"
                }
            } else if (reason.contains("registration denied")) {
                advice = "Сервер авторизации не принял ключ устройства: смотрите находку про аттестацию и аудит сервера."
            } else if (reason.contains("Android ID")) {
                advice = "Смотрите находку про Android ID."
            }
            // The final period is appended here, so every detail fragment above starts with ". "
            // and carries no trailing period of its own.
            found.add(Finding(
                "authorization", "problem", "Авторизация устройства не пройдена", detail.append('.').toString(), advice,
            ))
        }
    }

    /**
     * Emits a note whenever the journal holds any T2 line. The detail of the last such line is
     * embedded, and a missing field leaves empty parentheses.
     */
    private fun aroundVpn(config: Input, found: MutableList<Finding>) {
        // T2: соединение с сервером авторизации ушло в обход VPN
        val t2 = config.journal.filter { stage(it) == "T2_tls_around_vpn" }
        if (t2.isEmpty()) return
        val detail = field(t2.last(), "detail") ?: ""
        found += Finding(
            id = "auth_around_vpn",
            level = "note",
            title = "Сервер авторизации доступен только в обход VPN",
            detail = "Через VPN соединение на порт 4041 не прошло, и лаунчер подключился " +
                "через собственную сеть телефона ($detail). " +
                "Ключ сервера при этом проверяется так же.",
            advice = "Действий не требуется. Если нужно, чтобы и это соединение шло " +
                "через VPN, — в VPN-приложении должен проходить порт 4041."
        )
    }

    /**
     * Reports either window recreation (a problem) or survived configuration changes (a note),
     * never both. The self-exit note is evaluated independently afterwards.
     */
    private fun game(config: Input, found: MutableList<Finding>) {
        val journal = config.journal

        // G3 без finishing — окно игры уничтожено не при закрытии, а при пересоздании
        val recreated = journal.filter {
            stage(it) == "G3_game_destroy" && field(it, "finishing") == "false"
        }
        if (recreated.isNotEmpty()) {
            val last = recreated.last()
            val names = field(last, "names") ?: ""
            // The distinct "names" values across all G2 lines, kept in first-seen order.
            val changes = journal.filter { stage(it) == "G2_game_config" }
                .mapNotNull { field(it, "names") }
                .distinct()
            // The values "none" and empty both select the explanation that no configuration
            // changed. Any other text is quoted as the changed flags.
            val cause = when {
                names != "none" && names.isNotEmpty() ->
                    "смена конфигурации «$names»"
                else ->
                    "изменений конфигурации нет — окно пересоздано самим приложением или системой"
            }
            val changesLine = when {
                changes.isNotEmpty() ->
                    " Изменения конфигурации во время игры: ${changes.joinToString(", ")}."
                else -> ""
            }
            // The detail reports recreated.size as the count and gives the cause of the last
            // recreation only.
            found += Finding(
                id = "game_recreated",
                level = "problem",
                title = "Android пересоздал окно игры",
                detail = "Окно игры уничтожено без закрытия ${recreated.size} раз(а); " +
                    "причина последнего: $cause. " +
                    "Стоковый код игры после этого считает GL-контекст потерянным и перезапускает приложение." +
                    changesLine,
                advice = "Если в причине названы флаги — их нужно добавить в configChanges окна игры в инжекторе. " +
                    "Конфигурация до и после записана в журнале (G1/G3, поле cfg)."
            )
        } else {
            // Reached only when no recreation was found. Configuration changes then appear as a
            // note that the window survived them.
            val changed = journal.filter { stage(it) == "G2_game_config" }
            if (changed.isNotEmpty()) {
                val names = changed.mapNotNull { field(it, "names") }.distinct()
                val detail =
                    "Изменения: ${names.joinToString(", ")}. Окно игры их пережило."
                found += Finding(
                    id = "game_config",
                    level = "note",
                    title = "Во время игры менялась конфигурация экрана",
                    detail = detail,
                    advice = "Действий не требуется: это объясняет, что раньше приводило к перезапуску."
                )
            }
        }

        // Independent of the branches above. near is true when "JNIActivity" appears anywhere in
        // logcat; its position relative to the exit line is not checked.
        if (config.logcat.contains("System.exit called")) {
            val near = "JNIActivity" in config.logcat
            found += Finding(
                id = "self_exit",
                level = "note",
                title = "Приложение завершило себя само",
                detail = "В logcat есть «System.exit called»" +
                    (if (near) " после запуска окна игры" else "") + ": так стоковый код " +
                    "перезапускает приложение (потеря GL-контекста, обновление, " +
                    "выход из игры).",
                advice = "Смотрите рядом находку про пересоздание окна игры и причины " +
                    "завершений (exit_info.json)."
            )
        }
    }

    /** Причины последних завершений процесса; нативный крах выделяется отдельной находкой. */
    private fun exits(input: Input, found: MutableList<Finding>) {
        // No exit records means no finding from this group.
        val exits: JSONArray = input.exits ?: return
        // LinkedHashMap keeps first-seen order, so the text lists reasons by first appearance. For
        // example, [EXIT_SELF, LOW_MEMORY, EXIT_SELF] gives "EXIT_SELF×2, LOW_MEMORY×1".
        val counts = LinkedHashMap<String, Int>()
        for (index in 0 until exits.length()) {
            // Entries that are not objects, or whose reason is empty or missing, are skipped.
            val reason = exits.optJSONObject(index)?.optString("reason") ?: ""
            if (reason.isNotEmpty()) {
                counts[reason] = (counts[reason] ?: 0) + 1
            }
        }
        // If every entry was skipped, nothing is reported.
        if (counts.isEmpty()) return

        val nativeCount = counts["CRASH_NATIVE"] ?: 0
        val text = counts.entries.joinToString(", ") { "${it.key}×${it.value}" }
        // A non-null result requires a crash file with a non-zero signal. See crashText.
        val crash = crashText(input.nativeCrash)

        // Нативный крах: есть CRASH_NATIVE, либо записан файл краха и процесс завершён сигналом.
        if (nativeCount > 0 || (crash != null && counts.keys.any { it == "SIGNALED" })) {
            val crashPart = crash?.let { " Последний записанный крах: $it" }
                ?: " Файла краха от libkolson нет: сбой произошёл вне её обработчика."
            found.add(
                Finding(
                    id = "native_crash",
                    level = "problem",
                    title = "Нативный крах игры",
                    detail = "Последние завершения процесса: $text.$crashPart",
                    advice = "Место краха дано как «библиотека+смещение»: client — libblackrussia-client.so, kolson — libkolson.so. Его можно открыть в IDA.",
                ),
            )
            // Returning here keeps the general exits note from being added as well.
            return
        }

        // Without a native crash, any recorded crash is still mentioned as an earlier one inside
        // the note.
        val crashPart = crash?.let { " Записанный ранее крах: $it" } ?: ""
        found.add(
            Finding(
                id = "exits",
                level = "note",
                title = "Причины последних завершений процесса",
                detail = "$text.$crashPart",
                advice = "EXIT_SELF — приложение закрылось само; LOW_MEMORY — закрыто системой из-за нехватки памяти; ANR — зависание.",
            ),
        )
    }

    /** Описание первого записанного краха с ненулевым сигналом или null. */
    private fun crashText(nativeCrash: JSONObject?): String? {
        // Returns null when there is no crash object or no "files" array.
        val files = nativeCrash?.optJSONArray("files") ?: return null
        for (index in 0 until files.length()) {
            val item = files.optJSONObject(index) ?: continue
            // Files with a missing or zero signal are skipped. Only the first signalled file is
            // described.
            if (item.optInt("signal", 0) == 0) continue
            val breadcrumbs = item.optJSONArray("breadcrumbs")
            // Uses the last breadcrumb, or a dash when the array is missing or empty.
            val lastMark = breadcrumbs?.let { if (it.length() > 0) it.optString(it.length() - 1) else null } ?: "—"
            return "${item.optString("signalName")} (код ${item.optString("code")}), адрес сбоя ${item.optString("faultAddress")}, " +
                "место ${item.optString("pc")}, вызвано из ${item.optString("lr")}, ${item.optLong("ageMin")} мин назад. " +
                "Последняя отметка: $lastMark."
        }
        return null
    }

    /**
     * Produces at most one finding, either the substitute note or the problem. Evidence comes from
     * the environment's androidId object and from logcat markers.
     */
    private fun androidId(input: Input, found: MutableList<Finding>) {
        val id = input.environment?.optJSONObject("androidId")
        val nonstandard = input.logcat.contains("Android ID nonstandard")
        val unavailable = input.logcat.contains("Android ID unavailable")
        val blankZeros = id?.optBoolean("allZero", false) == true
        // present and healthy default to true when the object or field is missing. Without
        // environment data, only the two logcat markers can trigger a finding.
        val present = id?.optBoolean("present", true) ?: true
        val healthy = id?.optBoolean("acceptedByLibrary", true) ?: true
        // Without an androidId object and without either logcat marker, there is no evidence to
        // judge.
        if (id == null && !nonstandard && !unavailable) return
        // A present, library-accepted ID with no logcat complaint needs no finding.
        if (present && healthy && !nonstandard && !unavailable) return
        // Прошивка отдаёт нули, но запасной идентификатор есть — это только заметка.
        if (blankZeros && id?.optBoolean("substituteAvailable", false) == true &&
            !input.logcat.contains("android_id_blank")) {
            // Zeros plus an available substitute, with no "android_id_blank" marker in logcat, are
            // reported only as a note. The return then skips the problem finding.
            found.add(Finding("android_id_substitute", "note",
                "Прошивка скрывает Android ID — взят запасной идентификатор устройства",
                "Система отдаёт вместо Android ID одни нули (так HyperOS/MIUI скрывает " +
                    "сведения об устройстве). Лаунчер и библиотека используют запасной " +
                    "идентификатор из аппаратного хранилища ключей телефона (начинается " +
                    "на «fa11», указан в отчёте как deviceId).",
                "Если ключ лаунчера привязывался раньше (к нулям) или лаунчер " +
                    "удаляли и ставили заново — отвязать ключ командой /del в боте " +
                    "и войти снова. Удаление лаунчера меняет этот идентификатор, " +
                    "обновление поверх — нет."))
            return
        }
        val title = "Не удалось определить устройство (Android ID)"
        // The first failing check picks the text. For example, present=true and
        // acceptedByLibrary=false give the length, hex-only and zero breakdown, where yes() prints
        // a dash for a missing flag.
        val detail = when {
            !present ->
                "Система не отдаёт Android ID приложению (значение отсутствует)."
            !healthy ->
                "Android ID нестандартный: длина ${id?.optInt("length")}, только шестнадцатеричные знаки: " +
                    "${yes(id?.optBoolean("hexOnly"))}, посторонних знаков: ${id?.optInt("otherCharacters")}" +
                    ", одни нули: ${yes(id?.optBoolean("allZero"))}. Библиотека принимает от 1 до 16 шестнадцатеричных знаков."
            nonstandard ->
                "Сейчас Android ID выглядит обычным, но в logcat библиотека сообщила о нестандартном " +
                    "значении: оно менялось между запусками."
            else ->
                "Сейчас Android ID читается, но в logcat библиотека сообщила, что получить его не удалось."
        }
        // The all-zero advice appends the keystore error only when substituteError is non-empty.
        // Any other cause gets the spoofing and cloning advice.
        val advice = if (blankZeros) {
            "Одни нули отдаёт сама прошивка (так HyperOS/MIUI скрывает сведения " +
                "об устройстве от приложения) — это не подмена. " +
                (id?.optString("substituteError")
                    ?.takeIf(String::isNotEmpty)
                    ?.let { "Запасной идентификатор получить не удалось: хранилище ключей телефона ответило ошибкой $it. " }
                    ?: "") +
                "В настройках приватности телефона разрешить лаунчеру доступ " +
                "к сведениям об устройстве (отключить «пустые данные» для него) и перезапустить лаунчер."
        } else {
            "Так бывает при подмене Android ID, в клоне приложений или во «втором пространстве». " +
                "Нужно отключить подмену и ставить лаунчер обычным способом, без клонеров."
        }
        // The level is written as a literal; it matches PROBLEM.
        found.add(Finding("android_id", "problem", title, detail, advice))
    }

    /**
     * Chooses at most one attestation finding from the logcat denial code and the probe runs.
     */
    private fun attestation(input: Input, out: MutableList<Finding>) {
        // The most recent key registration denial in logcat, if any.
        val denial = Regex("""client key registration denied code=(\d+)""").findAll(input.logcat).lastOrNull()
        // The denial code is kept as a digit string and stays null when logcat has no denial line.
        val code = denial?.groupValues?.get(1)
        val probe = input.attestation
        val run = probe?.optJSONArray("runs")
        // Packages from the last certificate read; a run without package data still counts as seen.
        var actual = ""
        // Set by any run that has a certificate and lacks either match flag. An absent flag counts
        // as false.
        var mismatch = false
        // Holds the error and message of the last run that has an "error" field.
        var attestationFailed = ""
        if (run != null) for (i in 0 until run.length()) run.optJSONObject(i)?.let { obj ->
            if (obj.has("error")) attestationFailed = "${obj.optString("error")}: ${obj.optString("message")}"
            else obj.optJSONObject("certificate")?.let { cert ->
                actual = cert.optJSONArray("packages")?.let { packages ->
                    buildList {
                        // Each package renders as name@version. A certificate without packages
                        // becomes "нет сведений о пакете", so actual is non-empty once any
                        // certificate was read.
                        for (j in 0 until packages.length()) packages.optJSONObject(j)?.let {
                            add("${it.optString("name")}@${it.optLong("version")}")
                        }
                    }
                }.orEmpty().joinToString(", ").ifEmpty { "нет сведений о пакете" }
                if (!obj.optBoolean("packageMatches", false) ||
                    !obj.optBoolean("signatureMatches", false)
                ) mismatch = true
            }
        }
        // With no probe object, both parts interpolate as "null".
        val expected = "${probe?.optString("expectedPackage")}@" +
            "${probe?.optLong("expectedVersion")}"
        // The substring test runs on the joined package list of the last certificate read.
        val unknown = actual.contains("UnknownPackage")
        // The system server start count is read as a string property. Any value that is
        // non-numeric after trimming gives null.
        val systemStarts = input.environment?.optJSONObject("system")?.optJSONObject("properties")
            ?.optString("sys.system_server.start_count")?.trim()?.toIntOrNull()
        // The note is empty unless UnknownPackage was seen. Otherwise it depends on the start
        // count: unknown, greater than 1, or at most 1.
        val unknownNote = when {
            !unknown -> ""
            systemStarts == null -> " Перезапускалась ли системная служба Android после включения телефона, прошивка узнать не дала."
            systemStarts > 1 ->
                " Системная служба Android после включения телефона запускалась " +
                    "$systemStarts раз(а): служба ключей могла остаться со старой связью с ней, " +
                    "и тогда заглушку получают все приложения."
            else -> " Системная служба Android после включения телефона не перезапускалась — причина не в этом."
        }
        // A denial code takes priority over the UnknownPackage wording, and neither is added when
        // both are absent.
        val alsoDenied = if (code != null)
            " Сервер авторизации отклонил регистрацию ключа устройства " +
                "(код $code), поэтому работает только базовый режим."
        else if (unknown) " Сервер авторизации принимает такой ключ с пониженным доверием: " +
            "Premium работает, вход на NEIZZIR DM закрыт." else ""
        // Precedence is mismatch, then failure without any certificate, then denial code. A
        // mismatch with a code reports the code only through alsoDenied, inside the mismatch
        // finding.
        when {
            mismatch -> out += Finding(
                "attestation_package", "problem",
                "Android вписывает в аттестацию ключа не то приложение",
                "В сертификате аттестации: $actual, а установлено $expected." +
                    (if (unknown) " «UnknownPackage» — запасное значение: служба ключей не получила сведения о приложении от менеджера пакетов." else "") +
                    unknownNote + alsoDenied,
                if (unknown && systemStarts != null && systemStarts > 1)
                    "Полностью выключить и включить телефон (не «перезагрузка»), затем войти снова, " +
                        "не переустанавливая лаунчер."
                else
                    "Перезагрузка помогает не всем. Причину называет только системный журнал: " +
                        "«Для разработчиков» → «Отчёт об ошибке» сразу после неудачного входа " +
                        "(строка службы ключей «package manager request for key attestation ID failed»). " +
                        "Когда ключ один раз подтвердится, лаунчер не удалять: при удалении ключ пропадает.",
            )
            // A run error alone is not enough. If any certificate was read, actual is non-empty
            // and this branch is skipped.
            attestationFailed.isNotEmpty() && actual.isEmpty() -> out += Finding(
                "attestation_failed", "problem", "Устройство не смогло создать ключ с аттестацией",
                "Пробный ключ не создан: $attestationFailed.",
                "Без аттестации сервер авторизации не подтверждает устройство. " +
                    "Нужен этот отчёт и модель/прошивка устройства.",
            )
            // Reached only when the certificate matched, or no certificate or error was recorded.
            // In the second case actual is empty in the text.
            code != null -> out += Finding(
                "attestation_denied", "problem", "Сервер авторизации отклонил ключ устройства",
                "В logcat: регистрация ключа отклонена (код $code). Пробный ключ сейчас показывает правильное приложение " +
                    "($actual), значит, причина была в момент входа или не в пакете.",
                "Сверить время входа с аудитом сервера авторизации.",
            )
            else -> {}
        }
    }

    /**
     * Environment checks run only when the environment object exists. Each of the four checks adds
     * its finding independently.
     */
    private fun environment(input: Input, out: MutableList<Finding>) {
        val environment = input.environment ?: return
        val process = environment.optJSONObject("process")
        // A missing process object or field counts as user 0, the main user, and adds no finding.
        val androidUser = process?.optInt("androidUser", 0) ?: 0
        if (androidUser != 0) {
            out += Finding(
                id = "android_user",
                level = "problem",
                title = "Приложение запущено не в основном пользователе Android",
                detail = "Пользователь Android № $androidUser (основной — 0): это клон приложения, «второе пространство» или рабочий профиль. Папка данных: ${process?.optString("dataDir")}.",
                advice = "Ставить и запускать лаунчер в основном пространстве, без клонирования.",
            )
        }

        // Only more than one package sharing the UID is noted. A single package, or a missing
        // array, adds nothing.
        val packagesForUid: JSONArray? = environment.optJSONObject("package")?.optJSONArray("packagesForUid")
        if (packagesForUid != null && packagesForUid.length() > 1) {
            out += Finding(
                id = "shared_uid",
                level = "note",
                title = "UID приложения делят несколько пакетов",
                detail = "Пакеты: ${(0 until packagesForUid.length()).joinToString(", ") { packagesForUid.optString(it) }}. В аттестацию ключа попадают все.",
                advice = "Для обычной установки так быть не должно: похоже на изменённую систему или общий UID.",
            )
        }

        val display = environment.optJSONObject("display")
        // A stable density of 0, including a missing field, is treated as unknown and skips the
        // check.
        if (display != null && display.optInt("stableDensityDpi") != 0 &&
            display.optInt("densityDpi") != display.optInt("stableDensityDpi")) {
            out += Finding(
                id = "display_scale",
                level = "note",
                title = "В системе изменён масштаб экрана",
                detail = "Плотность ${display.optInt("densityDpi")} dpi при заводской ${display.optInt("stableDensityDpi")} dpi.",
                advice = "Само по себе не ошибка; учитывать при разборе пересоздания окна игры.",
            )
        }

        // Only the exact value 1 counts as enabled.
        val finishActivities = environment.optJSONObject("system")?.optInt("always_finish_activities", 0) == 1
        if (finishActivities) {
            out += Finding(
                id = "finish_activities",
                level = "problem",
                title = "Включено «Не сохранять действия»",
                detail = "В настройках разработчика включено уничтожение окон сразу после ухода с них.",
                advice = "Выключить «Не сохранять действия» в настройках для разработчиков.",
            )
        }
    }

    // ------------------------------------------------------------- серверная проверка

    /**
     * Две находки про NEIZZIR DM: почему сервера нет в списке игры и почему сервер не подтверждает
     * устройство. Источники — строки `[dm-diag]` из logcat, сводка сервера, журнал запуска и аттестация.
     */
    private fun server(input: Input, out: MutableList<Finding>) {
        // Builds two independent reason lists. problems explains why the server is missing from
        // the game list, and entry explains why it does not confirm the device.
        val log = input.logcat
        // Each element is the text after "[dm-diag] " up to the end of its logcat line. lastNative
        // searches these elements.
        val nativeLines = Regex("\\[dm-diag] ([^\\n]+)").findAll(log).map { it.groupValues[1] }.toList()
        val problems = mutableListOf<String>()
        val entry = mutableListOf<String>()

        // --- состояние из сводки сервера: кэш каталога (есть/записи/защищённый сервер), видит ли
        // библиотека каталог по своему пути, подмена каталога пользовательским файлом
        val serverConfig = input.server
        val catalog = serverConfig?.optJSONObject("catalog")
        val paths = serverConfig?.optJSONObject("nativePaths")
        if (catalog != null) {
            // Only the first catalog defect is recorded: missing, then no usable entries, then the
            // protected server not listed.
            when {
                !catalog.optBoolean("present", false) ->
                    problems += "каталог серверов NEIZZIR/servers.json не скачан: лаунчер не смог получить его с CDN ни разу"
                catalog.optInt("usableEntries", 0) == 0 ->
                    problems += "в каталоге серверов нет ни одной пригодной записи (нужны id, адрес и порт)"
                !catalog.optBoolean("protectedServerListed", true) ->
                    problems += "в каталоге серверов нет записи сервера из подписанного списка (NEIZZIR DM)"
            }
            // пересечение путей есть только когда каталог вообще скачан
            if (catalog.optBoolean("present", false) && paths != null &&
                !paths.optBoolean("catalogVisible", true)) {
                // Reached only when the catalog is present and the library reports it cannot see
                // it at its own path.
                problems += "библиотека не видит каталог по своему пути ${paths.optString("nativeDir")}: " +
                    "приложение работает из другой папки (${paths.optString("filesDir")}) — так бывает " +
                    "в клоне приложения или во «втором пространстве»"
            }
        }
        val toggle = serverConfig?.optJSONObject("toggle")
        // The override flag adds its own reason regardless of the catalog state.
        if (toggle != null && toggle.optBoolean("userCatalogOverride", false)) {
            problems += "каталог подменяется пользовательским файлом /sdcard/1NEIZZIR/servers/servers.json"
        }

        // --- строка библиотеки о недоступном каталоге
        lastNative(nativeLines, "catalog unavailable")?.let { problems += "библиотека: $it" }

        // --- итог merge ("list left official")
        lastNative(nativeLines, "list left official")?.let { line ->
            // nothing_to_add, когда серверы уже были в списке, — нормальное состояние, не проблема;
            // проблема — любой другой итог или nothing_to_add при added=0 и alreadyListed=0
            val contentMissing = !line.contains("nothing_to_add") ||
                lastNative(nativeLines, "added=0")?.contains("alreadyListed=0") == true
            // A merge result of nothing_to_add counts as normal unless the last "added=0" line
            // also says alreadyListed=0.
            if (contentMissing) problems += "библиотека: $line"
        }
        // A logged unmerged list response is always a problem.
        lastNative(nativeLines, "list response not merged")?.let { problems += "библиотека: $it" }

        // --- хук списка серверов: игра дошла до создания (G1), а отметки о ранней установке хука нет
        val gateD1 = input.journal.any { stage(it) == "G1_game_create" }
        val early = "server_list_hook_early_ok" in log
        // The hook check applies only when the bootstrap marker is in logcat and the early-hook
        // success marker is absent.
        if (gateD1 && !early && "KOLSON_BOOTSTRAP" in log) {
            // The first marker found, in this order, names the cause. Android ID markers outrank
            // the setup and version markers.
            val why = when {
                "android_id_nonstandard" in log || "android_id_unavailable" in log || "android_id_blank" in log ||
                    "Android ID nonstandard" in log || "Android ID unavailable" in log ->
                    "библиотека не определила устройство (Android ID), авторизация не начиналась"
                "client_setup_early_untrusted" in log ->
                    "доверие среде отозвано во время установки"
                "client_setup_early_timeout" in log ->
                    "библиотека игры не загрузилась за отведённое время"
                "server_list_hook_early_failed" in log ->
                    "хук не установился: версия игры не совпадает с той, под которую собран лаунчер"
                "login_hooks:build_mismatch" in log ->
                    "версия игры не совпадает с той, под которую собран лаунчер"
                else -> "отметки об установке в logcat нет"
            }
            problems += "хук списка серверов не установлен: $why"
        }

        // The list problem and the list-ok note are exclusive. The note is written only when a
        // "merge official=" line exists.
        if (problems.isNotEmpty()) {
            out += Finding(
                "dm_list", "problem",
                "Сервера NEIZZIR DM нет в списке игры",
                "${problems.joinToString("; ").replaceFirstChar { it.uppercase() }}.",
                "Сервер в список добавляет библиотека из каталога NEIZZIR/servers.json; переключатель NEIZZIR DM на это не влияет. " +
                    "Устранить названную причину и перезапустить игру через лаунчер.",
            )
        } else if (lastNative(nativeLines, "merge official=") != null) {
            // Looks up the same line again; the fallback to an empty string cannot be reached
            // inside this branch.
            out += Finding(
                "dm_list_ok", "note",
                "Список серверов: что сделала библиотека",
                "${lastNative(nativeLines, "merge official=") ?: ""}.",
                "added — сколько серверов лаунчера добавлено; alreadyListed — уже были в списке игры.",
            )
        }

        // --- переключатель NEIZZIR DM в лаунчере выключен
        toggle?.let { t ->
            if (t.has("isServer") && t.optInt("isServer", 0) != 1) {
                // Only a present isServer key with a value other than 1 counts. A missing key adds
                // nothing.
                entry += "переключатель NEIZZIR DM в лаунчере выключен (с root лаунчер выключает его сам)"
            }
        }

        // --- подписанный список серверов (policy): нет в APK, истёк или не принят библиотекой
        serverConfig?.optJSONObject("policy")?.let { p ->
            if (!p.optBoolean("assetPresent", true)) entry += "в APK нет подписанного списка серверов"
            // A missing assetPresent field counts as present, and a missing anyExpired field
            // counts as not expired.
            if (p.optBoolean("anyExpired", false)) entry += "срок записи в подписанном списке серверов истёк: нужен обновлённый лаунчер"
        }
        // Both policy lines are quoted from the library. A loaded policy is a problem only when
        // its line contains "valid=0".
        lastNative(nativeLines, "policy rejected")?.let { entry += "библиотека не приняла подписанный список серверов: $it" }
        lastNative(nativeLines, "policy loaded")?.let { if (it.contains("valid=0")) entry += "библиотека: $it" }

        // --- почему билет не запрашивался: последнее состояние запроса билета
        val gates = Regex("game ticket state=(\\S+)").findAll(log).map { it.groupValues[1] }.toList()
        // Only the last ticket state matters. States not listed in the when below add nothing.
        val lastGate = gates.lastOrNull()
        // The admission case appends the last "admission trusted=" library line when one exists.
        when (lastGate) {
            "wait_features_not_ready" ->
                entry += "билет не запрашивался: библиотека не закончила установку хуков к моменту подключения"
            "skip_nickname_empty", "skip_nickname_invalid", "skip_nickname_too_long" ->
                entry += "билет не запрашивался: ник не подходит ($lastGate)"
            "skip_auth_client_unavailable" ->
                entry += "билет не запрашивался: клиент авторизации не создан"
            "skip_admission_untrusted" ->
                entry += "билет для сервера не запрашивался: авторизация устройства не подтверждена (базовый режим)" +
                    (lastNative(nativeLines, "admission trusted=")?.let { " — $it" } ?: "")
            "wait_library_scan" ->
                entry += "билет не запрашивался: не завершилась проверка сторонних библиотек"
        }

        // --- признаки состояния устройства, о которых клиент сообщил серверу вместе с запросом билета
        val posture = Regex("game ticket posture=0x([0-9a-fA-F]+) findings=([^\\n]*)").findAll(log).lastOrNull()
        // The signs are split on commas and spaces, with blanks dropped. For example, "su, tracer"
        // gives ["su", "tracer"].
        val signs = (posture?.groupValues?.get(2)?.trim() ?: "").split(',', ' ').filter { it.isNotBlank() }
        // Unknown tokens are kept verbatim, so the text still names every reported sign.
        val named = signs.map {
            when (it) {
                "weapon_tamper" -> "изменены параметры оружия"
                "root_mount", "root_pkg", "su" -> "root ($it)"
                "tool_pkg" -> "установлена программа для правки памяти"
                "tracer" -> "к процессу подключён отладчик"
                "mem_access" -> "зафиксирован доступ к памяти игры"
                "unlocked_boot" -> "разблокирован загрузчик"
                else -> it
            }
        }

        // --- отказ сервера в билете
        Regex("game ticket response success=0[^\\n]*reason=([^\\n]*)").findAll(log).lastOrNull()?.let { match ->
            val reason = match.groupValues[1].trim()
            // The posture explanation applies only to the exact reason "game ticket denied" with
            // at least one sign. Every other reason goes to the generic wording.
            if (reason == "game ticket denied" && named.isNotEmpty()) {
                entry += "сервер авторизации не выдал билет: клиент сообщил о состоянии устройства — " +
                    named.joinToString(", ") +
                    ". С такими признаками сервер билет на NEIZZIR DM не выдаёт (в аудите это game_ticket_posture_denied)"
                // Only the first run's certificate is consulted, and only when it carries a
                // deviceLocked field.
                if ("unlocked_boot" in signs) {
                    // сверяем признак клиента с сертификатом аттестации ключа
                    val certificate = input.attestation?.optJSONArray("runs")?.optJSONObject(0)
                        ?.optJSONObject("certificate")
                    if (certificate != null && certificate.has("deviceLocked")) {
                        // A locked verdict needs both deviceLocked=true and verifiedBootState
                        // "verified". Anything else is reported as confirming an open loader.
                        val locked = certificate.optBoolean("deviceLocked") &&
                            certificate.optString("verifiedBootState") == "verified"
                        entry += if (locked) {
                            "при этом сертификат аттестации говорит, что загрузчик закрыт и загрузка проверена: " +
                                "признак «разблокирован загрузчик» у клиента ложный, это ошибка определения по системным свойствам"
                        } else {
                            "сертификат аттестации это подтверждает: загрузчик открыт (${certificate.optString("verifiedBootState")})"
                        }
                    }
                }
            } else {
                // An empty reason prints "причина не записана". The exact denial reason adds the
                // pointer to the server audit.
                entry += "сервер авторизации не выдал билет: ${reason.ifEmpty { "причина не записана" }}" +
                    if (reason == "game ticket denied") {
                        " (точная причина — в аудите сервера, поле denyReason; Support-сборке вход на NEIZZIR DM закрыт, " +
                            "пока её релиз не добавлен в список разрешённых для DM, — на обычной сборке причина может быть другой)"
                    } else ""
            }
        }
        // Each of these library lines adds its reason when present, quoting the last match.
        lastNative(nativeLines, "ticket discarded")?.let { entry += "билет получен, но отброшен: $it" }
        lastNative(nativeLines, "ticket command not sent")
            ?.let { entry += "команда с билетом не ушла: $it" }
        // groupValues 1 and 2 are the attempt number and the total, for example "attempt=2/3"
        // gives 2 of 3.
        val sent = Regex("game ticket command RPC sent[^\\n]*attempt=(\\d+)/(\\d+)").findAll(log).lastOrNull()
        // Any occurrence in logcat counts, with no ordering relative to the ticket lines.
        if ("integrity rejected" in log) {
            entry += "перед отправкой билета не прошла проверка загруженных библиотек"
        }
        // The entry problem and the sent note are exclusive. The attempt count is added to the
        // problem only when a sent line exists.
        if (entry.isNotEmpty()) {
            out += Finding(
                "dm_entry", "problem",
                "Сервер NEIZZIR DM не подтверждает устройство",
                "${entry.joinToString("; ").replaceFirstChar { it.uppercase() }}." +
                    (sent?.let {
                        " Команда с билетом отправлялась: попытка ${it.groupValues[1]} из ${it.groupValues[2]}."
                    } ?: ""),
                "Сервер ждёт билет 20 секунд и отключает («проверка устройства не завершилась»). " +
                    "Билет выдаётся только при подтверждённой авторизации: смотрите цепочку авторизации и находку про аттестацию ключа.",
            )
        } else if (sent != null) {
            // Reported only when no entry problem was found but a ticket command was logged.
            out += Finding("dm_entry_sent", "note",
                "Билет на сервер NEIZZIR DM отправлен",
                "Команда с билетом ушла (попытка ${sent.groupValues[1]} из ${sent.groupValues[2]}). " +
                    "Если сервер всё равно отключил — причина на его стороне (билет не принят, не завершена проверка аккаунта или банов).",
                "Сверить время с журналом игрового сервера.")
        }
    }

    /**
     * Входные данные для анализа.
     */
    class Input(
        val journal: List<String>,
        val logcat: String,
        val environment: JSONObject?,
        val attestation: JSONObject?,
        val nativeCrash: JSONObject?,
        val exits: JSONArray?,
        val server: JSONObject? = null
    )


    /**
     * Returns the last element containing the needle as a plain substring, or null.
     */
    private fun lastContaining(journal: List<String>, needle: String): String? =
        journal.lastOrNull { it.contains(needle) }

    /**
     * Applies the same last-substring search to the library lines taken from logcat.
     */
    private fun lastNative(lines: List<String>, needle: String): String? = lastContaining(lines, needle)

    /**
     * Renders an optional flag for the report; null means the flag was not recorded.
     */
    private fun yes(v: Boolean?): String = when (v) {
        true -> "да"
        false -> "нет"
        null -> "—"
    }

    /**
     * Serializes the five fields of each finding in list order into a new array.
     */
    fun toJson(findings: List<Finding>): JSONArray = JSONArray().apply {
        for (f in findings) {
            put(
                JSONObject()
                    .put("id", f.id)
                    .put("level", f.level)
                    .put("title", f.title)
                    .put("detail", f.detail)
                    .put("advice", f.advice)
            )
        }
    }

    /**
     * Renders a numbered plain-text report in the list's order.
     */
    fun toText(findings: List<Finding>): String = buildString {
        // An empty list still produces a single line stating that no problems were recognized.
        if (findings.isEmpty()) {
            append("Распознанных проблем нет.\n")
            return@buildString
        }
        findings.forEachIndexed { i, f ->
            val tag = if (f.level == "problem") "[ПРОБЛЕМА] " else "[заметка] "
            // Numbering starts at 1. Detail and advice are indented three spaces under the title,
            // and a blank line separates findings.
            append(i + 1).append(". ").append(tag).append(f.title).append('\n')
            append("   ").append(f.detail).append('\n')
            append("   Что делать: ").append(f.advice).append("\n\n")
        }
    }
}
