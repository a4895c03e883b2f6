package com.norvavex.bronline.neizzir.support

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Дисковый журнал стадий, переживающий завершение процесса.
 *
 * Пишется только при включённом режиме поддержки: если init не завёл файл,
 * mark() превращается в холостой вызов.
 */
object SupportJournal {
    private const val MAX_BYTES = 512 * 1024L
    private val NAME = Regex("[A-Za-z0-9_]{1,40}")
    private val lock = Any()

    /**
     * Stays null until init runs with support mode on; while null, writes do nothing and reads
     * return nothing.
     */
    @Volatile private var file: File? = null

    @JvmStatic
    fun isActive() = file != null

    @JvmStatic
    fun init(context: Context) {
        if (!SupportMode.isEnabled(context)) return
        val dir = File(context.applicationContext.filesDir, "support")
        dir.mkdirs()
        file = File(dir, "journal.jsonl")
    }

    @JvmStatic
    fun mark(stage: String) = write(stage, null, emptyMap())

    @JvmStatic
    fun mark(stage: String, ok: Boolean) = write(stage, ok, emptyMap())

    @JvmStatic
    fun mark(stage: String, ok: Boolean, detail: String?) =
        write(stage, ok, if (detail == null) emptyMap() else mapOf("detail" to detail))

    /**
     * Стадия с плоским набором полей. Строковые значения режутся до 160 символов.
     */
    fun event(stage: String, ok: Boolean? = null, fields: Map<String, Any?> = emptyMap()) = write(stage, ok, fields)

    /**
     * Пишет строку JSON: t (мс с начала эпохи), up (elapsedRealtime), pid, stage,
     * ok (опц.), поля. Файл больше MAX_BYTES перед записью уходит в «.1».
     */
    private fun write(stage: String, ok: Boolean?, fields: Map<String, Any?>) {
        // The volatile is read once, so the whole write uses one target.
        val target = file ?: return
        try {
            val json = JSONObject()
            json.put("t", System.currentTimeMillis())
            json.put("up", SystemClock.elapsedRealtime())
            json.put("pid", android.os.Process.myPid())
            // The stage is cut to 40 chars but, unlike field keys, is not checked against NAME.
            json.put("stage", stage.take(40))
            if (ok != null) json.put("ok", ok)
            for ((key, value) in fields) {
                // Ключи проходят проверку по NAME; строковые значения режем до 160.
                if (!NAME.matches(key)) continue
                // Values of other types, such as Double or nested maps, are dropped without
                // notice.
                when (value) {
                    is Boolean -> json.put(key, value)
                    is Int -> json.put(key, value)
                    is Long -> json.put(key, value)
                    is String -> json.put(key, value.take(160))
                    else -> Unit
                }
            }
            // Rotation and append share the lock with readLines, so a reader never sees the gap
            // between rename and the next append.
            synchronized(lock) {
                // Size is checked before appending, so the file can pass 512 KiB by one line; at
                // most the current file and one older file are kept.
                if (target.length() > MAX_BYTES) {
                    val older = File(target.parentFile, target.name + ".1")
                    // renameTo does not replace an existing target on every filesystem, hence the
                    // delete first.
                    older.delete()
                    target.renameTo(older)
                }
                // One append-mode write per record keeps each JSONL line whole and
                // newline-terminated.
                FileOutputStream(target, true).use { it.write((json.toString() + "\n").toByteArray(Charsets.UTF_8)) }
            }
        } catch (_: Throwable) {
            // Журнал должен быть невидимым для игры: упасть от записи диагностики — недопустимо.
        }
    }

    /**
     * Читает строки по порядку: старые из файла «.1», затем свежие. Если журнал не
     * заведён — пустой список.
     */
    fun readLines(): List<String> {
        val target = file ?: return emptyList()
        val lines = ArrayList<String>()
        synchronized(lock) {
            // The ".1" file holds the older lines, so reading it first keeps chronological order.
            listOf(File(target.parentFile, target.name + ".1"), target).forEach { file ->
                if (!file.isFile) return@forEach
                file.readLines(Charsets.UTF_8).forEach { lines += it }
            }
        }
        return lines
    }
}
