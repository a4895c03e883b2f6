/*
 * Posts a zip file to each configured upload URL in turn until one accepts it, and turns the HTTP
 * status or the thrown exception into a readable message inside Outcome. A 2xx reply stops the
 * loop with the reportId read from the JSON body. Statuses 401, 403, 413 and 429 stop it with a
 * failure. Other statuses and any exception move on to the next URL, and the last URL's message is
 * the one returned.
 */
package com.norvavex.bronline.neizzir.support

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Заливает архив на сервер поддержки и возвращает читаемый результат.
 * Транспорт: POST архива телом, авторизация заголовком X-Support-Token.
 */
object SupportUploader {

    /**
     * ok is true only for a 2xx reply; reportId stays empty on failure or when the reply has no
     * readable reportId.
     */
    class Outcome(val ok: Boolean, val reportId: String, val message: String)

    fun upload(file: File, info: SupportMode.Info): Outcome {
        /**
         * With no URL or no token, no request is made at all.
         */
        if (info.uploadUrls.isEmpty() || info.uploadToken.isEmpty()) {
            return Outcome(false, "", "в этой сборке не задан адрес приёма отчётов")
        }
        var lastError = "сервер недоступен"
        for (url in info.uploadUrls) {
            var connection: HttpURLConnection? = null
            try {
                // The setting `neizzir.stub` sends the upload to the stand-in, keeping path and query.
                val target = System.getProperty("neizzir.stub")?.let { it + URL(url).file } ?: url
                connection = (URL(target).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10_000
                    readTimeout = 40_000
                    setRequestProperty("Content-Type", "application/zip")
                    setRequestProperty("X-Support-Token", info.uploadToken)
                    setRequestProperty("X-Support-Tag", info.tag)
                    // Sends the file size as Content-Length without buffering the whole archive;
                    // the bytes copied below must match this length.
                    setFixedLengthStreamingMode(file.length())
                }
                file.inputStream().use { input ->
                    connection.outputStream.use { output -> input.copyTo(output) }
                }
                val code = connection.responseCode
                // For error statuses the body comes from errorStream, which may be null, so body
                // falls back to an empty string.
                val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.let { it.bufferedReader().use { reader -> reader.readText() } }
                    .orEmpty()
                if (code in 200..299) {
                    // A body that is not JSON still counts as success, just with an empty id.
                    val id = runCatching { JSONObject(body).optString("reportId") }.getOrDefault("")
                    return Outcome(true, id, "")
                }
                lastError = when (code) {
                    429 -> "слишком часто: повторите позже"
                    413 -> "отчёт слишком большой"
                    401, 403 -> "сервер не принял отчёт: срок этой сборки истёк или она не зарегистрирована"
                    404, 405 -> "на сервере ещё нет приёма отчётов"
                    else -> "ответ сервера $code"
                }
                // При этих кодах остальные адреса не пробуем.
                if (code in listOf(401, 403, 413, 429)) return Outcome(false, "", lastError)
            } catch (t: Throwable) {
                // Catching here lets a failing URL fall through to the next one.
                lastError = "нет связи с сервером (${t.javaClass.simpleName})"
            } finally {
                // Runs on every exit from the try, including the early returns.
                connection?.disconnect()
            }
        }
        /**
         * Reached when every URL failed; for example, a 500 from the first URL and a timeout from
         * the second return the timeout's message.
         */
        return Outcome(false, "", lastError)
    }
}
