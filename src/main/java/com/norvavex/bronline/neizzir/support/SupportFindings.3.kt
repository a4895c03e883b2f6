package com.norvavex.bronline.neizzir.support

/**
 * Each check appends at most one Finding to the shared list and adds nothing when its condition
 * does not hold.
 */
object SupportFindings {

    class Finding(
        val id: String,
        val level: String,
        val title: String,
        val detail: String,
        val advice: String
    )

    private fun aroundVpn(config: Input, found: MutableList<Finding>) {
        // T2: соединение с сервером авторизации ушло в обход VPN
        val t2 = config.journal.filter { stage(it) == "T2_tls_around_vpn" }
        if (t2.isEmpty()) return
        /**
         * Only the most recent T2 entry is described. A missing detail field leaves the
         * parentheses empty.
         */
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

    private fun game(config: Input, found: MutableList<Finding>) {
        val journal = config.journal

        // G3 без finishing — окно игры уничтожено не при закрытии, а при пересоздании
        val recreated = journal.filter {
            // Entries without a finishing field do not match, so they count neither as closes nor
            // as recreations.
            stage(it) == "G3_game_destroy" && field(it, "finishing") == "false"
        }
        if (recreated.isNotEmpty()) {
            val last = recreated.last()
            val names = field(last, "names") ?: ""
            val changes = journal.filter { stage(it) == "G2_game_config" }
                .mapNotNull { field(it, "names") }
                .distinct()
            val cause = when {
                // Both "none" and an absent names field mean the last destroy recorded no
                // configuration change.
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
            // Reached only when there was no recreation, so G2 changes are reported once: here or
            // in changesLine above.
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

        if (config.logcat.contains("System.exit called")) {
            // This checks only that the text appears anywhere in logcat, not that it comes before
            // the exit line.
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
}
