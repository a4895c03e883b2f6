package com.norvavex.bronline.neizzir.support

import org.json.JSONArray
import org.json.JSONObject

class SupportFindings {
    class Finding(
        val id: String,
        val level: String,
        val title: String,
        val detail: String,
        val advice: String,
    )

    private fun environment(input: Input, out: MutableList<Finding>) {
        /**
         * Without environment data this adds no findings.
         */
        val environment = input.environment ?: return
        val process = environment.optJSONObject("process")
        /**
         * A missing process object or field counts as user 0, so unknown data never raises this
         * finding.
         */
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

        val packagesForUid: JSONArray? = environment.optJSONObject("package")?.optJSONArray("packagesForUid")
        /**
         * A single package for the UID is the normal case, so only two or more are reported.
         */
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
        /**
         * A zero stable density means the value is missing (optInt's default), so the check is
         * skipped rather than reporting every density as changed.
         */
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

        /**
         * A missing "system" object makes the chain null, and null == 1 is false, so absent data
         * counts as the setting being off.
         */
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

}
