package com.norvavex.bronline.neizzir.support

class SupportFindings {

    class Finding(
        val id: String,
        val level: String,
        val title: String,
        val detail: String,
        val advice: String,
    )

    private fun attestation(input: Input, out: MutableList<Finding>) {
        // The most recent key registration denial in logcat, if any.
        val denial = Regex("""client key registration denied code=(\d+)""").findAll(input.logcat).lastOrNull()
        /**
         * This is null when logcat has no denial line.
         */
        val code = denial?.groupValues?.get(1)
        val probe = input.attestation
        val run = probe?.optJSONArray("runs")
        // Packages from the last certificate read; a run without package data still counts as seen.
        var actual = ""
        var mismatch = false
        var attestationFailed = ""
        /**
         * actual keeps the last certificate read and attestationFailed keeps the last error.
         */
        if (run != null) for (i in 0 until run.length()) run.optJSONObject(i)?.let { obj ->
            if (obj.has("error")) attestationFailed = "${obj.optString("error")}: ${obj.optString("message")}"
            else obj.optJSONObject("certificate")?.let { cert ->
                actual = cert.optJSONArray("packages")?.let { packages ->
                    buildList {
                        for (j in 0 until packages.length()) packages.optJSONObject(j)?.let {
                            add("${it.optString("name")}@${it.optLong("version")}")
                        }
                    }
                }.orEmpty().joinToString(", ").ifEmpty { "нет сведений о пакете" }
                // A missing packageMatches or signatureMatches flag counts as a mismatch, and one
                // mismatching run is enough to set it for all runs.
                if (!obj.optBoolean("packageMatches", false) ||
                    !obj.optBoolean("signatureMatches", false)
                ) mismatch = true
            }
        }
        /**
         * Used only in the mismatch finding, which needs a non-null probe, so a missing probe
         * never reaches the text.
         */
        val expected = "${probe?.optString("expectedPackage")}@" +
            "${probe?.optLong("expectedVersion")}"
        /**
         * This checks the joined list, so any entry containing UnknownPackage counts.
         */
        val unknown = actual.contains("UnknownPackage")
        val systemStarts = input.environment?.optJSONObject("system")?.optJSONObject("properties")
            ?.optString("sys.system_server.start_count")?.trim()?.toIntOrNull()
        val unknownNote = when {
            !unknown -> ""
            systemStarts == null -> " Перезапускалась ли системная служба Android после включения телефона, прошивка узнать не дала."
            systemStarts > 1 ->
                " Системная служба Android после включения телефона запускалась " +
                    "$systemStarts раз(а): служба ключей могла остаться со старой связью с ней, " +
                    "и тогда заглушку получают все приложения."
            else -> " Системная служба Android после включения телефона не перезапускалась — причина не в этом."
        }
        val alsoDenied = if (code != null)
            " Сервер авторизации отклонил регистрацию ключа устройства " +
                "(код $code), поэтому работает только базовый режим."
        else if (unknown) " Сервер авторизации принимает такой ключ с пониженным доверием: " +
            "Premium работает, вход на NEIZZIR DM закрыт." else ""
        /**
         * At most one finding is added. A mismatch outranks a probe failure, which outranks a
         * logcat denial.
         */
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
            // A probe error is reported only when no run produced a certificate. A certificate
            // without package data still fills actual with the placeholder text, so it blocks this
            // finding.
            attestationFailed.isNotEmpty() && actual.isEmpty() -> out += Finding(
                "attestation_failed", "problem", "Устройство не смогло создать ключ с аттестацией",
                "Пробный ключ не создан: $attestationFailed.",
                "Без аттестации сервер авторизации не подтверждает устройство. " +
                    "Нужен этот отчёт и модель/прошивка устройства.",
            )
            code != null -> out += Finding(
                "attestation_denied", "problem", "Сервер авторизации отклонил ключ устройства",
                "В logcat: регистрация ключа отклонена (код $code). Пробный ключ сейчас показывает правильное приложение " +
                    "($actual), значит, причина была в момент входа или не в пакете.",
                "Сверить время входа с аудитом сервера авторизации.",
            )
            else -> {}
        }
    }

}
