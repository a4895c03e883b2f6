/*
 * Turns the creation-date reply into a freshness flag. A Content-Type without application/json
 * throws IOException. Otherwise `creation_date` is parsed in the device's default time zone and
 * compared with the current time.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

import okhttp3.Response

import org.json.JSONObject

/**
 * Парсит `get_new_folder_creation_date` и возвращает Boolean:
 * `true`  — возраст папки меньше 2 суток,
 * `false` — старая папка, даты нет или она не распарсилась.
 */
internal class CreationDateResponse : suspend (Response) -> Boolean {
    override suspend fun invoke(response: Response): Boolean {
        val ct = response.header("Content-Type") ?: ""
        val body = response.body?.string().orEmpty()
        if (!ct.contains("application/json", ignoreCase = true)) throw IOException("Bad CT: $ct")
        val creationDate = JSONObject(body).optString("creation_date", null)
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            // A missing date becomes 0L, so the age is the whole time since the epoch and the
            // result is false.
            val millis = creationDate?.let { fmt.parse(it)?.time } ?: 0L
            // The limit is 172,800,000 ms, and a future date gives a negative age, which counts as
            // fresh.
            System.currentTimeMillis() - millis < 48L * 60 * 60 * 1000
        } catch (_: Exception) {
            false
        }
    }
}
