package com.norvavex.bronline.neizzir.support

class SupportFindings {

    class Finding(val id: String, val level: String, val title: String, val detail: String, val advice: String)

    /**
     * Adds at most one finding, either a note or a problem, and adds nothing when neither the
     * environment report nor logcat shows trouble.
     */
    private fun androidId(input: Input, found: MutableList<Finding>) {
        val id = input.environment?.optJSONObject("androidId")
        val nonstandard = input.logcat.contains("Android ID nonstandard")
        val unavailable = input.logcat.contains("Android ID unavailable")
        val blankZeros = id?.optBoolean("allZero", false) == true
        /**
         * Missing keys count as fine, so an incomplete report alone never raises a problem.
         */
        val present = id?.optBoolean("present", true) ?: true
        val healthy = id?.optBoolean("acceptedByLibrary", true) ?: true
        /**
         * With no environment report, only the logcat messages can trigger a finding.
         */
        if (id == null && !nonstandard && !unavailable) return
        if (present && healthy && !nonstandard && !unavailable) return
        // Прошивка отдаёт нули, но запасной идентификатор есть — это только заметка.
        if (blankZeros && id?.optBoolean("substituteAvailable", false) == true &&
            !input.logcat.contains("android_id_blank")) {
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
            // Return so the substitute note is reported instead of the problem, never alongside
            // it.
            return
        }
        val title = "Не удалось определить устройство (Android ID)"
        /**
         * Branch order sets priority: an absent value outranks a malformed one, and the logcat
         * messages are used only when the current value passes. The else branch is reached only
         * when "unavailable" was logged, because earlier returns cover every other case.
         */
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
        /**
         * The substitute error is added only when it is non-empty.
         */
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
        found.add(Finding("android_id", "problem", title, detail, advice))
    }

}
