/*
 * Decides whether a server update stamp, read as Moscow time in "dd.MM.yyyy HH:mm", is newer than
 * the local folder's newest file. An unparseable stamp always yields false.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.util

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {

    fun isUpdateAvailable(localFolder: File, updateDate: String): Boolean {

        // Форматтер с возможностью указать таймзону
        val serverFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("Europe/Moscow") // МСК
        }

        val serverTime: Date? = try {
            serverFormat.parse(updateDate)
        } catch (_: Exception) {
            null
        }

        // Only direct children are compared, not nested files, and a missing or empty folder gives
        // 0, so any parseable stamp then counts as an update.
        val localLastModified = localFolder.listFiles()?.maxOfOrNull { it.lastModified() } ?: 0L

        return if (serverTime != null) {
            serverTime.time > localLastModified
        } else {
            false
        }
    }
}
