/*
 * Turns a launcher journal of JSON lines and a logcat dump into ten diagnostic steps of the
 * Premium chain, then names the step where the chain stopped and writes a conclusion. analyze
 * first narrows the journal to the latest launcher start and pulls tagged native lines out of
 * logcat, preferring the current pid. It then evaluates the steps in a fixed order, and several
 * later steps read the state of earlier ones: launch, entered, verifyStep and sessionStep. The
 * small helpers only do substring and regex lookups, and step states are plain strings compared by
 * equality.
 */
package com.norvavex.bronline.neizzir.support

// Разбор данных поддержки: цепочка Premium короткими понятными шагами.
// Объект без зависимостей от Android.
object SupportAnalysis {

    /**
     * These four values are the only states a Step receives here, and culprit selection compares
     * them by string equality, so renaming one changes the outcome of the chain.
     */
    const val OK = "ok"
    const val FAIL = "fail"
    const val UNKNOWN = "unknown"
    const val SKIPPED = "skipped"

    // Теги logcat, строки которых попадают в нативный след.
    private val TRAIL_TAGS = listOf(
        "KOLSON_BOOTSTRAP",
        "KOLSON_AUTH",
        "KolsonAuth",
        "KolsonLibrary",
        "KeyManager",
    )

    // Шаг цепочки: идентификатор, заголовок, состояние и пояснение.
    class Step(val id: String, val title: String, val state: String, val detail: String)

    /**
     * steps keeps evaluation order, stoppedAt holds the culprit step id or an empty string when
     * there is none, and nativeTrail is capped to the last 300 selected lines.
     */
    class Output(
        val steps: List<Step>,
        val stoppedAt: String,
        val conclusion: String,
        // Premium по данным лаунчера и по опросу нативной библиотеки (null — неизвестно).
        val keyPremium: Boolean?,
        val sessionPremium: Boolean?,
        val nativeTrail: List<String>,
    )

    // Входные данные разбора, собранные в пакете.
    class Input(
        val journal: List<String>,
        val logcat: String,
        val pid: Int,
        val libraryLoaded: Boolean,
        val securityStatus: Int?,
        val nativePremium: Boolean?,
        val statusTxt: String?,
        val statusTxtAgeMs: Long?,
    )

    /**
     * Every run appends exactly one Step per stage, in stage order, plus the status.txt step after
     * the key check, so the result always has eleven steps.
     */
    fun analyze(input: Input): Output {
        val journal = input.journal
        // Разбираем только нынешний запуск лаунчера: от последнего старта до конца журнала.
        val start = journal.indexOfLast { field(it, "stage") == "S0_start" }
        // Without any S0_start record, the whole journal counts as the session, so stages from
        // older launches can then be picked up.
        val session = if (start >= 0) journal.subList(start, journal.size) else journal

        // Each pair holds the logcat pid and a "tag: message" string, in the order the lines
        // appear in logcat.
        val nativeAll = parseNativeTrail(input.logcat)
        // Сначала строки своего PID, а если их нет — все строки с нужными тегами.
        val own = nativeAll.filter { it.first == input.pid }.map { it.second }
        val nativeLines = if (own.isNotEmpty()) own else nativeAll.map { it.second }

        val steps = ArrayList<Step>()

        // 1. Проверка ключа на сервере (API лаунчера).
        val api = lastStage(session, "K2_api_result")
        // This is a var because step 2 may fill it from status.txt. A failed server check leaves
        // it null rather than false, so a failure alone never means "not Premium".
        var keyPremium: Boolean? = when {
            api == null -> {
                steps += Step(
                    "key_api", "Проверка ключа на сервере (API лаунчера)", SKIPPED,
                    "в этом сеансе ключ на сервере не проверялся",
                )
                null
            }
            // field strips quotes from string values, so both a JSON true and a quoted "true" pass
            // this test.
            field(api, "ok") == "true" -> {
                val premium = field(api, "isPremium") == "true"
                steps += Step(
                    "key_api", "Проверка ключа на сервере (API лаунчера)", OK,
                    "HTTP ${field(api, "http")}, ключ действителен, Premium: ${if (premium) "да" else "нет"}," +
                        " сервер: ${field(api, "host")}",
                )
                premium
            }
            else -> {
                steps += Step(
                    "key_api", "Проверка ключа на сервере (API лаунчера)", FAIL,
                    "результат: ${field(api, "result") ?: "ошибка"}, HTTP ${field(api, "http") ?: "—"}," +
                        " сервер: ${field(api, "host") ?: "—"}${field(api, "detail")?.let { ", $it" } ?: ""}",
                )
                null
            }
        }

        // 2. Что лаунчер записал в файл status.txt (его и показывает лаунчер).
        val saved = lastStage(session, "K3_status_saved")
        // Whether the file counts as fresh depends only on a K3_status_saved record in this
        // session; the age is used only to phrase the message.
        val statusDetail = when {
            input.statusTxt == null -> "файла status.txt нет"
            saved != null -> "«${input.statusTxt}», записан в этом сеансе"
            else -> "«${input.statusTxt}», записан ${ageText(input.statusTxtAgeMs)} назад," +
                " НЕ в этом сеансе — лаунчер показывает старое значение"
        }
        steps += Step(
            "status_txt", "Статус, который показывает лаунчер",
            if (input.statusTxt != null) OK else UNKNOWN, statusDetail,
        )
        // Example: the server check is absent or failed and status.txt holds "Premium", so
        // keyPremium becomes true. Any other text, including a different letter case, gives false.
        if (keyPremium == null && input.statusTxt != null) {
            // нет подтверждённого ответа сервера — опираемся на сохранённый статус
            keyPremium = input.statusTxt == "Premium"
        }

        // 3. Загрузка библиотеки libkolson.so в процесс.
        val load = lastStage(session, "L1_lib_load")
        // A journal record outranks logcat and the flag. For example, L1_lib_load with ok=false
        // gives FAIL even when libraryLoaded is true.
        val loadState = when {
            load != null -> if (field(load, "ok") == "true") OK else FAIL
            hasLine(nativeLines, "loadLibrary:ok") || input.libraryLoaded -> OK
            hasLine(nativeLines, "loadLibrary:failed") -> FAIL
            else -> UNKNOWN
        }
        val loadDetail = when (loadState) {
            OK -> "загружена"
            // With no journal record, the detail falls back to a fixed error name, because the
            // FAIL came from a logcat marker.
            FAIL -> "не загрузилась: ${load?.let { field(it, "detail") } ?: "UnsatisfiedLinkError"}"
            else -> "нет сведений"
        }
        steps += Step("lib_load", "Загрузка libkolson.so", loadState, loadDetail)

        // 4. Вызов нативной авторизации из лаунчера.
        val call = lastStage(session, "J1_init_call")
        val skipped = lastStage(session, "J1_init_skipped")
        val failed = lastStage(session, "J1_init_failed")
        val launch: Step
        // The priorities are: an exception record first, then any call evidence from the journal
        // or logcat, then a recorded skip, and otherwise the fixed explanation that the call was
        // not attempted.
        if (failed != null) {
            launch = Step("jni_call", "Вызов нативной авторизации (JNI initSecurity)", FAIL,
                "вызов завершился исключением ${field(failed, "detail") ?: ""}")
            steps += launch
        } else if (call != null || hasLine(nativeLines, "initSecurity:call")) {
            launch = Step("jni_call", "Вызов нативной авторизации (JNI initSecurity)", OK, "вызвана")
            steps += launch
        } else if (skipped != null) {
            launch = Step("jni_call", "Вызов нативной авторизации (JNI initSecurity)", FAIL,
                "пропущена: ${skipReason(field(skipped, "detail"))}")
            steps += launch
        } else {
            launch = Step("jni_call", "Вызов нативной авторизации (JNI initSecurity)", SKIPPED,
                "не вызывалась: лаунчер запускает её только после двух успешных проверок ключа подряд")
            steps += launch
        }

        // 5. Вход в нативную авторизацию.
        val entered = hasLine(nativeLines, "initSecurity:start")
        val enter: Step
        // A duplicate-call marker counts as a failure only when no start marker exists anywhere in
        // the trail.
        if (hasLine(nativeLines, "initSecurity duplicate call ignored") && !entered) {
            enter = Step("native_enter", "Вход в нативную авторизацию", FAIL,
                "повторный вызов отброшен: авторизация уже выполнялась")
            steps += enter
        } else if (hasLine(nativeLines, "initSecurity ignored: bootstrapState")) {
            val line = lastLineWith(nativeLines, "initSecurity ignored")
            // The hasLine check above guarantees a matching line, so reason holds the text after
            // "ignored: ", which begins with bootstrapState.
            val reason = line?.substringAfter("ignored: ")
            enter = Step("native_enter", "Вход в нативную авторизацию", FAIL,
                "вызов отброшен: запуск игры уже начат ($reason)")
            steps += enter
        } else if (entered) {
            enter = Step("native_enter", "Вход в нативную авторизацию", OK, "выполнен")
            steps += enter
        } else {
            // The step is UNKNOWN only when step 4 shows Java made the call; otherwise the chain
            // simply did not get this far.
            val precondition = launch.state == OK
            enter = Step("native_enter", "Вход в нативную авторизацию", if (precondition) UNKNOWN else SKIPPED,
                if (precondition) "Java вызвала initSecurity, но отметки входа в logcat нет"
                else "не дошло")
            steps += enter
        }

        // 6. Android ID устройства.
        val android = lastLineWith(nativeLines, "android id ok=")
        val androidStep: Step
        when {
            // The fallback success is checked first, so it wins even if blank-ID markers from the
            // same attempt are also in the trail.
            android != null && android.contains("step=fallback_done") -> {
                androidStep = Step("android_id", "Определение устройства (Android ID)", OK,
                    "прошивка отдаёт вместо Android ID нули; взят запасной идентификатор устройства из хранилища ключей")
                steps += androidStep
            }
            // idShape adds the parsed fields of the last "android id ok=" line when one exists,
            // and adds nothing otherwise.
            hasLine(nativeLines, "android_id_blank") || hasLine(nativeLines, "step=value_blank") -> {
                androidStep = Step("android_id", "Определение устройства (Android ID)", FAIL,
                    "Система отдаёт вместо Android ID одни нули: прошивка скрывает сведения об устройстве" +
                        " от приложения. До сервера авторизации дело не дошло${idShape(lastLineWith(nativeLines, "android id ok="))}")
                steps += androidStep
            }
            hasLine(nativeLines, "Android ID nonstandard") || hasLine(nativeLines, "android_id_nonstandard") -> {
                androidStep = Step("android_id", "Определение устройства (Android ID)", FAIL,
                    "Android ID нестандартный: подмена или клонер приложений." +
                        " До сервера авторизации дело не дошло${idShape(lastLineWith(nativeLines, "android id ok="))}")
                steps += androidStep
            }
            hasLine(nativeLines, "Android ID unavailable") || hasLine(nativeLines, "android_id_unavailable") -> {
                androidStep = Step("android_id", "Определение устройства (Android ID)", FAIL,
                    "Android ID получить не удалось. До сервера авторизации дело не дошло"
                        + idShape(lastLineWith(nativeLines, "android id ok=")))
                steps += androidStep
            }
            // A collect_facts_start marker with no earlier ID error is taken as proof that the ID
            // was obtained.
            hasLine(nativeLines, "collect_facts_start") -> {
                androidStep = Step("android_id", "Определение устройства (Android ID)", OK, "получен")
                steps += androidStep
            }
            entered -> {
                androidStep = Step("android_id", "Определение устройства (Android ID)", UNKNOWN,
                    "вход в авторизацию был, но дальше отметок нет")
                steps += androidStep
            }
            else -> {
                androidStep = Step("android_id", "Определение устройства (Android ID)", SKIPPED, "не дошло")
                steps += androidStep
            }
        }

        // 7. Проверка сервером авторизации (RU/EU).
        val ruOk = hasLine(nativeLines, "verify_ru_ok")
        val euOk = hasLine(nativeLines, "verify_eu_ok")
        val ruFail = hasLine(nativeLines, "verify_ru_fail")
        val euFail = hasLine(nativeLines, "verify_eu_fail")
        val verifyStep: Step
        when {
            // RU success wins over everything else. EU success reports the RU reason, and "причина
            // не записана" stands in when no reason was logged.
            ruOk -> {
                verifyStep = Step("verify", "Проверка сервером авторизации", OK, "RU принял")
                steps += verifyStep
            }
            euOk -> {
                val ruReason = reasonOf(nativeLines, "verify RU success=")
                verifyStep = Step("verify", "Проверка сервером авторизации", OK,
                    "RU не ответил (${ruReason.ifEmpty { "причина не записана" }}), EU принял")
                steps += verifyStep
            }
            // When only RU failed, the EU part says EU was not contacted, rather than showing an
            // empty reason.
            ruFail || euFail -> {
                val ruReason = reasonOf(nativeLines, "verify RU success=")
                val euReason = reasonOf(nativeLines, "verify EU success=")
                verifyStep = Step("verify", "Проверка сервером авторизации", FAIL,
                    "RU: ${ruReason.ifEmpty { "причина не записана" }}" +
                        "; EU: ${if (euFail) euReason.ifEmpty { "причина не записана" } else "к EU не обращались"}")
                steps += verifyStep
            }
            hasLine(nativeLines, "collect_facts_done") -> {
                verifyStep = Step("verify", "Проверка сервером авторизации", UNKNOWN,
                    "сбор сведений завершён, но результата проверки в logcat нет")
                steps += verifyStep
            }
            else -> {
                verifyStep = Step("verify", "Проверка сервером авторизации", SKIPPED, "не дошло")
                steps += verifyStep
            }
        }

        // 8. Лицензия и доверие среде.
        val license = lastLineWith(nativeLines, "license initialized")
        val licenseStep: Step
        if (license != null) {
            val keyValid = licenseValue(license, "keyValid")
            val trusted = licenseValue(license, "trusted")
            val baseOnly = licenseValue(license, "baseOnly")
            // All three flags must match exactly. A missing key gives null, which makes the step
            // FAIL and shows "—" in the text.
            val good = keyValid == "1" && trusted == "1" && baseOnly == "0"
            // The empty default for substringAfter yields "" when the line has no "enabled: ", so
            // no reason clause is appended.
            val baseReason = lastLineWith(nativeLines, "base-only mode enabled")?.substringAfter("enabled: ", "")
                ?.trim().orEmpty()
            licenseStep = Step("license", "Лицензия и доверие среде", if (good) OK else FAIL,
                "ключ действителен: ${yes(keyValid)}, среда доверенная: ${yes(trusted)}," +
                    " только базовый режим: ${yes(baseOnly)}, маска возможностей: ${licenseValue(license, "featureMask")}" +
                    (if (baseReason.isNotEmpty()) "; причина базового режима: $baseReason" else ""))
            steps += licenseStep
        } else {
            // A missing license line is UNKNOWN only after a successful verification; otherwise it
            // is treated as not reached.
            licenseStep = Step("license", "Лицензия и доверие среде", if (verifyStep.state == OK) UNKNOWN else SKIPPED,
                if (verifyStep.state == OK) "в logcat нет строки о лицензии: библиотека собрана без журнала авторизации"
                else "не дошло")
            steps += licenseStep
        }

        // 9. Пакет смещений (offset pack).
        val offset: Step
        // Install outcomes are checked before fetch outcomes. For example, a trail with both
        // offset_pack_ok and offset_install_rejected gives FAIL with "получен, но отклонён при
        // установке".
        when {
            hasLine(nativeLines, "offset_install_ok") -> {
                offset = Step("offset_pack", "Пакет смещений (offset pack)", OK, "получен и установлен")
                steps += offset
            }
            hasLine(nativeLines, "offset_install_rejected") -> {
                offset = Step("offset_pack", "Пакет смещений (offset pack)", FAIL, "получен, но отклонён при установке")
                steps += offset
            }
            hasLine(nativeLines, "offset_pack_fail") -> {
                offset = Step("offset_pack", "Пакет смещений (offset pack)", FAIL, "сервер не выдал пакет")
                steps += offset
            }
            hasLine(nativeLines, "offset_pack_ok") -> {
                offset = Step("offset_pack", "Пакет смещений (offset pack)", UNKNOWN, "получен, отметки об установке нет")
                steps += offset
            }
            else -> {
                offset = Step("offset_pack", "Пакет смещений (offset pack)", SKIPPED,
                    "не запрашивался: он нужен только при подтверждённом Premium и доверенной среде")
                steps += offset
            }
        }

        // 10. Игровая Premium-сессия по опросу библиотеки.
        val sessionStep: Step
        when {
            // An unloaded library overrides whatever nativePremium says.
            !input.libraryLoaded -> {
                sessionStep = Step("session", "Игровая Premium-сессия сейчас", FAIL,
                    "библиотека не загружена")
                steps += sessionStep
            }
            input.nativePremium == true -> {
                sessionStep = Step("session", "Игровая Premium-сессия сейчас", OK,
                    "активна (${statusName(input.securityStatus)})")
                steps += sessionStep
            }
            input.nativePremium == false -> {
                sessionStep = Step("session", "Игровая Premium-сессия сейчас", FAIL,
                    "не активна (${statusName(input.securityStatus)})")
                steps += sessionStep
            }
            else -> {
                sessionStep = Step("session", "Игровая Premium-сессия сейчас", UNKNOWN,
                    "состояние получить не удалось")
                steps += sessionStep
            }
        }

        // Виновника показываем по основной цепочке, без информационного шага статуса файла.
        val chain = steps.filter { it.id != "status_txt" }
        // The culprit is the first FAIL, ignoring the session step. Failing that, when the session
        // is not OK, it is the first SKIPPED or UNKNOWN step, or else the session step itself.
        // Example: all steps are OK except offset_pack SKIPPED and session FAIL, so the culprit is
        // offset_pack. When the session is OK and nothing failed, the culprit is null.
        val culprit = chain.firstOrNull { it.state == FAIL && it.id != "session" }
            ?: if (sessionStep.state != OK) {
                chain.firstOrNull { it.state == SKIPPED || it.state == UNKNOWN } ?: sessionStep
            } else null

        // The branch order matters. An active session always wins, even if an earlier step FAILed.
        // A Premium key is then checked before a non-Premium key, and null keyPremium falls
        // through to the generic culprit message.
        val conclusion = when {
            sessionStep.state == OK ->
                "Игровая Premium-сессия активна. Расхождения между лаунчером и игрой нет."
            keyPremium == true && culprit != null ->
                "Ключ Premium по данным лаунчера, но игровая Premium-сессия не активна." +
                    " Цепочка остановилась на шаге «${culprit.title}»: ${culprit.detail}."
            keyPremium == false ->
                "По данным лаунчера ключ не Premium, поэтому игровая Premium-сессия и не ожидается."
            culprit != null ->
                "Игровая Premium-сессия не активна. Цепочка остановилась на шаге «${culprit.title}»: ${culprit.detail}."
            else ->
                "Недостаточно данных для вывода."
        }

        // Only the last 300 selected lines are returned, so the oldest part of a long trail is
        // dropped.
        return Output(steps, culprit?.id ?: "", conclusion, keyPremium, input.nativePremium, nativeLines.takeLast(300))
    }

    /**
     * The last matching record wins, so a repeated stage within one session reflects its most
     * recent outcome.
     */
    private fun lastStage(session: List<String>, stage: String): String? =
        session.lastOrNull { field(it, "stage") == stage }

    /**
     * This is a plain case-sensitive substring test anywhere in "tag: message", so a needle can
     * also match inside a longer marker.
     */
    private fun hasLine(lines: List<String>, needle: String): Boolean = lines.any { it.contains(needle) }

    private fun lastLineWith(lines: List<String>, needle: String): String? =
        lines.lastOrNull { it.contains(needle) }

    /**
     * Returns everything after "reason=" on the last matching line, trimmed. It returns an empty
     * string when there is no such line or no "reason=".
     */
    private fun reasonOf(lines: List<String>, needle: String): String =
        lastLineWith(lines, needle)?.substringAfter("reason=", "")?.trim().orEmpty()

    /**
     * Only a run of digits directly after "key=" is captured. For example, "trusted=1" gives "1",
     * and a non-numeric value gives null.
     */
    private fun licenseValue(line: String, key: String): String? =
        Regex("$key=(\\d+)").find(line)?.groupValues?.get(1)

    /**
     * The result begins with a space and is wrapped in parentheses, so callers can append it
     * straight after a sentence. Each missing field shows as "—".
     */
    private fun idShape(line: String?): String {
        if (line == null) return ""
        val step = shapeField(line, "step")
        val len = shapeField(line, "length")
        val hex = shapeField(line, "hexOnly")
        val javaEx = shapeField(line, "javaException")
        return " (шаг: ${step ?: "—"}, длина: ${len ?: "—"}, только hex: ${hex ?: "—"}," +
            " исключение Java: ${javaEx ?: "—"})"
    }

    /**
     * The value runs up to the next whitespace, so any punctuation attached to it is kept.
     */
    private fun shapeField(line: String, key: String): String? =
        Regex("$key=(\\S+)").find(line)?.groupValues?.get(1)

    private fun yes(value: String?): String = when (value) {
        "1" -> "да"
        "0" -> "нет"
        else -> "—"
    }

    /**
     * Known skip codes become Russian text, null becomes "not recorded", and any other code is
     * shown exactly as logged.
     */
    private fun skipReason(code: String?): String = when (code) {
        "lib_not_loaded" -> "библиотека не загружена"
        "already_done" -> "уже выполнялась в этом процессе"
        "in_progress" -> "уже выполняется"
        "interrupted" -> "ожидание прервано"
        null -> "причина не записана"
        else -> code
    }

    /**
     * Codes without a mapping are still shown as "код N", and null means the status could not be
     * read.
     */
    private fun statusName(code: Int?): String = when (code) {
        10 -> "код 10: среда не доверенная"
        20 -> "код 20: только базовый режим"
        30 -> "код 30: запуск не начат"
        31 -> "код 31: запуск начинается"
        32 -> "код 32: ожидание игры"
        33 -> "код 33: установка"
        34 -> "код 34: готово"
        39 -> "код 39: запуск не удался"
        null -> "код состояния недоступен"
        else -> "код $code"
    }

    /**
     * Integer division truncates at each threshold. For example, 90_000 ms is 1 minute and gives
     * "только что", 90 minutes gives "90 мин", 150 minutes gives "2 ч", and 3000 minutes gives
     * 3000/1440 = "2 дн". Negative or null ages give "неизвестно когда".
     */
    private fun ageText(ageMs: Long?): String {
        if (ageMs == null || ageMs < 0) return "неизвестно когда"
        val minutes = ageMs / 60_000
        return when {
            minutes < 2 -> "только что"
            minutes < 120 -> "$minutes мин"
            minutes < 48 * 60 -> "${minutes / 60} ч"
            else -> "${minutes / (24 * 60)} дн"
        }
    }

    // Отбирает из logcat строки с тегами TRAIL_TAGS: (pid процесса, строка "тег: сообщение").
    private fun parseNativeTrail(logcat: String): List<Pair<Int, String>> {
        // Lines that do not fit the threadtime layout of LINE are skipped silently.
        val out = ArrayList<Pair<Int, String>>()
        for (line in logcat.lineSequence()) {
            val match = LINE.find(line) ?: continue
            // The tag is trimmed before the exact lookup in TRAIL_TAGS, so a tag that is only a
            // prefix or a variant of a listed one is excluded.
            val tag = match.groupValues[2].trim()
            if (tag in TRAIL_TAGS) {
                // Group 1 is the pid, and group 3 is the message with at most one leading space
                // removed after the colon.
                out += match.groupValues[1].toInt() to "$tag: ${match.groupValues[3]}"
            }
        }
        return out
    }

    // Строка logcat вида "MM-DD HH:MM:SS.mmm  PID  TID  L  TAG: msg".
    private val LINE =
        Regex("""^\d\d-\d\d \d\d:\d\d:\d\d\.\d{3}\s+(\d+)\s+\d+\s+[VDIWEF]\s+([^:]+?)\s*: ?(.*)$""")

    // Значение поля из JSON-строки журнала: строка без кавычек, число или true/false; null, если поля нет.
    fun field(line: String, name: String): String? {
        // The key must be followed directly by a colon with no space. Values that are null,
        // fractional or objects do not match, so they give null. Example: in
        // {"stage":"K2_api_result","http":200}, field(line, "http") is "200" and field(line,
        // "stage") is "K2_api_result".
        val key = Regex("\"${Regex.escape(name)}\":(true|false|-?\\d+|\"((?:[^\"\\\\]|\\\\.)*)\")")
        val m = key.find(line) ?: return null
        val raw = m.groupValues[1]
        // For string values, the inner group is returned without the quotes, and escape sequences
        // inside it are kept as written.
        return if (raw.startsWith("\"")) m.groupValues[2] else raw
    }
}
