package com.norvavex.bronline.neizzir.support

object SupportFindings {

    class Finding(
        val id: String,
        val level: String,
        val title: String,
        val detail: String,
        val advice: String,
    )

    // ------------------------------------------------------------- серверная проверка

    /**
     * Две находки про NEIZZIR DM: почему сервера нет в списке игры и почему сервер не подтверждает
     * устройство. Источники — строки `[dm-diag]` из logcat, сводка сервера, журнал запуска и аттестация.
     */
    private fun server(input: Input, out: MutableList<Finding>) {
        val log = input.logcat
        /**
         * Captures the rest of each "[dm-diag] " line up to the newline, in logcat order; these
         * lines feed every lastNative lookup below.
         */
        val nativeLines = Regex("\\[dm-diag] ([^\\n]+)").findAll(log).map { it.groupValues[1] }.toList()
        val problems = mutableListOf<String>()
        /**
         * Problems with the list and problems with entry go into separate lists, so each can raise
         * its own finding independently of the other.
         */
        val entry = mutableListOf<String>()

        // --- состояние из сводки сервера: кэш каталога (есть/записи/защищённый сервер), видит ли
        // библиотека каталог по своему пути, подмена каталога пользовательским файлом
        val serverConfig = input.server
        val catalog = serverConfig?.optJSONObject("catalog")
        val paths = serverConfig?.optJSONObject("nativePaths")
        if (catalog != null) {
            when {
                // Only the first failing catalog condition is reported. A missing "present" key
                // counts as not downloaded, and a missing "usableEntries" counts as zero.
                !catalog.optBoolean("present", false) ->
                    problems += "каталог серверов NEIZZIR/servers.json не скачан: лаунчер не смог получить его с CDN ни разу"
                catalog.optInt("usableEntries", 0) == 0 ->
                    problems += "в каталоге серверов нет ни одной пригодной записи (нужны id, адрес и порт)"
                // This defaults to true, so a summary without the key raises no problem.
                !catalog.optBoolean("protectedServerListed", true) ->
                    problems += "в каталоге серверов нет записи сервера из подписанного списка (NEIZZIR DM)"
            }
            // пересечение путей есть только когда каталог вообще скачан
            if (catalog.optBoolean("present", false) && paths != null &&
                !paths.optBoolean("catalogVisible", true)) {
                problems += "библиотека не видит каталог по своему пути ${paths.optString("nativeDir")}: " +
                    "приложение работает из другой папки (${paths.optString("filesDir")}) — так бывает " +
                    "в клоне приложения или во «втором пространстве»"
            }
        }
        val toggle = serverConfig?.optJSONObject("toggle")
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
            if (contentMissing) problems += "библиотека: $line"
        }
        lastNative(nativeLines, "list response not merged")?.let { problems += "библиотека: $it" }

        // --- хук списка серверов: игра дошла до создания (G1), а отметки о ранней установке хука нет
        val gateD1 = input.journal.any { stage(it) == "G1_game_create" }
        val early = "server_list_hook_early_ok" in log
        /**
         * All three must hold: the game reached G1, there is no early-install mark, and the
         * bootstrap marker is in the log. Without G1 the hook may simply not have been due yet.
         */
        if (gateD1 && !early && "KOLSON_BOOTSTRAP" in log) {
            // The first matching marker wins, so an Android ID failure hides any timeout or
            // version-mismatch marker that follows it.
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

        /**
         * The list finding is a "problem" when any cause was found. Otherwise a "note" is added
         * only if the library logged a merge result.
         */
        if (problems.isNotEmpty()) {
            out += Finding(
                "dm_list", "problem",
                "Сервера NEIZZIR DM нет в списке игры",
                "${problems.joinToString("; ").replaceFirstChar { it.uppercase() }}.",
                "Сервер в список добавляет библиотека из каталога NEIZZIR/servers.json; переключатель NEIZZIR DM на это не влияет. " +
                    "Устранить названную причину и перезапустить игру через лаунчер.",
            )
        } else if (lastNative(nativeLines, "merge official=") != null) {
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
                entry += "переключатель NEIZZIR DM в лаунчере выключен (с root лаунчер выключает его сам)"
            }
        }

        // --- подписанный список серверов (policy): нет в APK, истёк или не принят библиотекой
        serverConfig?.optJSONObject("policy")?.let { p ->
            if (!p.optBoolean("assetPresent", true)) entry += "в APK нет подписанного списка серверов"
            if (p.optBoolean("anyExpired", false)) entry += "срок записи в подписанном списке серверов истёк: нужен обновлённый лаунчер"
        }
        lastNative(nativeLines, "policy rejected")?.let { entry += "библиотека не приняла подписанный список серверов: $it" }
        lastNative(nativeLines, "policy loaded")?.let { if (it.contains("valid=0")) entry += "библиотека: $it" }

        // --- почему билет не запрашивался: последнее состояние запроса билета
        val gates = Regex("game ticket state=(\\S+)").findAll(log).map { it.groupValues[1] }.toList()
        /**
         * Only the last ticket state counts. States not listed here add nothing.
         */
        val lastGate = gates.lastOrNull()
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
        /**
         * The findings text is split on commas and spaces and blanks are dropped. Example: "
         * root_pkg, su" gives ["root_pkg", "su"], shown as "root (root_pkg), root (su)". Unknown
         * tokens are shown as they are.
         */
        val signs = (posture?.groupValues?.get(2)?.trim() ?: "").split(',', ' ').filter { it.isNotBlank() }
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
            // The posture explanation is used only when the reason is exactly "game ticket denied"
            // and the client reported at least one sign. Any other case takes the generic branch.
            if (reason == "game ticket denied" && named.isNotEmpty()) {
                entry += "сервер авторизации не выдал билет: клиент сообщил о состоянии устройства — " +
                    named.joinToString(", ") +
                    ". С такими признаками сервер билет на NEIZZIR DM не выдаёт (в аудите это game_ticket_posture_denied)"
                if ("unlocked_boot" in signs) {
                    // сверяем признак клиента с сертификатом аттестации ключа
                    val certificate = input.attestation?.optJSONArray("runs")?.optJSONObject(0)
                        ?.optJSONObject("certificate")
                    // The has() check matters because optBoolean defaults to false. Without it, an
                    // absent field would read as an open bootloader.
                    if (certificate != null && certificate.has("deviceLocked")) {
                        // The bootloader counts as closed only if both the device is locked and
                        // the boot state is "verified". Anything else is reported as confirming an
                        // open bootloader.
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
                // An empty reason is replaced with text saying none was recorded, so the entry
                // never ends in a bare colon.
                entry += "сервер авторизации не выдал билет: ${reason.ifEmpty { "причина не записана" }}" +
                    if (reason == "game ticket denied") {
                        " (точная причина — в аудите сервера, поле denyReason; Support-сборке вход на NEIZZIR DM закрыт, " +
                            "пока её релиз не добавлен в список разрешённых для DM, — на обычной сборке причина может быть другой)"
                    } else ""
            }
        }
        lastNative(nativeLines, "ticket discarded")?.let { entry += "билет получен, но отброшен: $it" }
        lastNative(nativeLines, "ticket command not sent")
            ?.let { entry += "команда с билетом не ушла: $it" }
        /**
         * Only the last send attempt is kept. It is shown in the problem text, or as its own note
         * when there is no problem.
         */
        val sent = Regex("game ticket command RPC sent[^\\n]*attempt=(\\d+)/(\\d+)").findAll(log).lastOrNull()
        if ("integrity rejected" in log) {
            entry += "перед отправкой билета не прошла проверка загруженных библиотек"
        }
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
            out += Finding("dm_entry_sent", "note",
                "Билет на сервер NEIZZIR DM отправлен",
                "Команда с билетом ушла (попытка ${sent.groupValues[1]} из ${sent.groupValues[2]}). " +
                    "Если сервер всё равно отключил — причина на его стороне (билет не принят, не завершена проверка аккаунта или банов).",
                "Сверить время с журналом игрового сервера.")
        }
    }
}
