package com.norvavex.bronline.neizzir.support

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Сторож Java-сбоев для режима диагностики. Ничего никуда не шлёт — кладёт файл
 * с описанием сбоя в каталог поддержки приложения.
 */
object SupportCrash {
    @Volatile private var installed = false

    fun file(context: Context): File = File(File(context.applicationContext.filesDir, "support"), "java_crash.txt")

    /**
     * Ставит обработчик необработанных Java-исключений. Пишет описание в файл и
     * зовёт прежний обработчик; если прежнего нет — завершает процесс сам.
     * Штамп X1_java_crash ложится в журнал, только когда журнал активен.
     */
    fun install(context: Context) {
        // Without this guard a second call would capture this handler as previous, so each crash
        // would be written and chained twice.
        if (installed) return
        installed = true
        val target = file(context)
        // Captured before the replacement, so the earlier handler still runs after the file is
        // written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                target.parentFile?.mkdirs()
                // Overwrites the file, so only the latest Java crash is kept.
                target.writeText(describe(thread, throwable), Charsets.UTF_8)
                SupportJournal.mark("X1_java_crash", false, throwable.javaClass.name)
            } catch (_: Throwable) {
                // Упасть здесь значит потерять штатное завершение процесса.
            }
            // With no earlier handler nothing else ends the process; exitProcess never returns, so
            // the chained call below runs only when previous is set.
            if (previous == null) {
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            }
            previous.uncaughtException(thread, throwable)
        }
    }

    fun describe(thread: Thread, error: Throwable): String = buildString {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        append("time: ").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(Date())).append('\n')
        append("thread: ").append(thread.name).append('\n')
        var current: Throwable? = error
        var depth = 0
        // At most 6 throwables of the cause chain and 60 frames each keep the text bounded however
        // deep the chain is.
        while (current != null && depth < 6) {
            if (depth == 0) append("exception: ") else append("caused by: ")
            append(current.javaClass.name)
            // Сообщение у некоторых исключений выносит путь или токен — ограничиваем.
            current.message?.let { append(": ").append(it.take(300)) }
            append('\n')
            for (line in current.stackTrace.take(60)) {
                append("    at ").append(line.className).append('.').append(line.methodName)
                    .append('(').append(line.fileName ?: "?").append(':').append(line.lineNumber).append(")\n")
            }
            current = current.cause
            depth++
        }
    }
}
