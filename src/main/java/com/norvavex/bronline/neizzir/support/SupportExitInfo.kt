/*
 * Gathers this app's recent process exit records from ActivityManager into a JSON array and runs
 * free text through the given SupportRedactor. Below API 30 the array holds a single "unavailable"
 * entry. Each record becomes one JSON object. The first ANR record whose trace can be read has
 * that trace capped, redacted and returned separately in Collected instead of being embedded. A
 * failure during the query or the loop appends an "error" entry and keeps the entries already
 * added.
 */
package com.norvavex.bronline.neizzir.support

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Последние причины завершения процесса, которые система хранит начиная с API 30.
 * Tombstone нативных сбоев не прикладывается — только пометка.
 */
object SupportExitInfo {
    /**
     * Byte cap on the ANR trace read: 256 * 1024 = 262144, so longer traces are cut there.
     */
    private const val MAX_TRACE = 256 * 1024

    /** Собранное: список записей и отдельный текст ANR-трассы. */
    class Collected(val list: JSONArray, val anrTrace: String?)

    @Throws(JSONException::class)
    fun collect(context: Context, redactor: SupportRedactor): Collected {
        val list = JSONArray()
        if (Build.VERSION.SDK_INT < 30) {
            list.put(JSONObject().put("unavailable",
                "Android ниже 11: система не хранит причины завершения процесса"))
            return Collected(list, null)
        }
        var anrTrace: String? = null
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Pid 0 asks for records of all this package's processes, and at most 8 of them are
            // returned.
            val items = am.getHistoricalProcessExitReasons(context.packageName, 0, 8)
            for (info in items) {
                val obj = JSONObject()
                obj.put("reason", reasonName(info.reason))
                obj.put("status", info.status)
                obj.put("timestamp", info.timestamp)
                obj.put("process", info.processName)
                obj.put("importance", info.importance)
                obj.put("pssKb", info.pss)
                obj.put("rssKb", info.rss)
                // The description is cut to 500 characters before redaction.
                info.description?.let { obj.put("description", redactor.redact(it.take(500))) }
                // ANR: трассу достаём и прикладываем отдельно; в JSON — только
                // маркер вместо сотен килобайт внутри строки.
                if (info.reason == ApplicationExitInfo.REASON_ANR && anrTrace == null) {
                    // runCatching turns a read or redaction failure into null, so the record is
                    // still kept and the next ANR record gets a chance.
                    anrTrace = runCatching {
                        info.traceInputStream?.use { stream ->
                            val buf = ByteArray(MAX_TRACE)
                            var read = 0
                            // Keeps reading until the buffer is full or the stream ends, since a
                            // single read may return fewer bytes than asked.
                            while (read < buf.size) {
                                val n = stream.read(buf, read, buf.size - read)
                                if (n <= 0) break
                                read += n
                            }
                            redactor.redact(String(buf, 0, read, Charsets.UTF_8))
                        }
                    }.getOrNull()
                    // Set only on ANR records examined while no trace is held yet; once a trace is
                    // kept, later ANR records get no such key.
                    obj.put("traceIncluded", anrTrace != null)
                }
                if (info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    obj.put("tombstone", "не включён: в нём регистры и память процесса")
                }
                list.put(obj)
            }
        } catch (t: Throwable) {
            // Objects put before the failure stay in the list, and this error entry follows them
            // with only the exception class name.
            list.put(JSONObject().put("error", t.javaClass.name))
        }
        return Collected(list, anrTrace)
    }

    /**
     * Unlisted codes become "UNKNOWN_" plus the number, for example 99 gives "UNKNOWN_99".
     */
    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH_JAVA"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        else -> "UNKNOWN_$reason"
    }
}
