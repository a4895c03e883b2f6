/*
 * Sends each app message both to Android's Log and to app_crash.log in the app's external files
 * directory. Before an append would take the file past 2 MB, the file is rotated into a single .1
 * backup. Until init sets the file, writeToFile drops text and only the Log call happens.
 * startFullLogging adds activity lifecycle entries and a daemon thread that copies this process's
 * logcat output into the same file. stopFullLogging destroys the logcat process and clears the
 * started flag, so full logging can be started again.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object LogHelper {
    private const val TAG = "LogHelper"
    private const val FILE_NAME = "app_crash.log"
    /**
     * Set only by init. Every writer checks isInitialized, so calls made before init, or when the
     * external dir is null, reach only Log.
     */
    private lateinit var logFile: File

    // полное логирование
    private val started = AtomicBoolean(false)
    /**
     * Volatile so that stopFullLogging on another thread sees the handles written by
     * startFullLogging.
     */
    @Volatile
    private var logcatProc: Process? = null
    @Volatile
    private var logcatThread: Thread? = null

    fun init(context: Context) {
        try {
            // getExternalFilesDir returns null when shared storage is unavailable. The logger then
            // stays uninitialized and writes nothing to a file.
            val appDir = context.getExternalFilesDir(null) ?: return
            logFile = File(appDir, FILE_NAME)
            log("Logger initialized at ${logFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize logger", e)
        }
    }

    /** включаем полное логирование */
    fun startFullLogging(app: Application) {
        // Sets up the file if init was never called, so lifecycle and logcat lines have somewhere
        // to go.
        if (!::logFile.isInitialized) init(app) // страховка

        if (started.getAndSet(true)) return

        // 1) Логируем все жизненные циклы всех Activity
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, s: Bundle?) =
                log("onActivityCreated: ${a.localClassName}")

            override fun onActivityStarted(a: Activity) = log("onActivityStarted: ${a.localClassName}")
            override fun onActivityResumed(a: Activity) = log("onActivityResumed: ${a.localClassName}")
            override fun onActivityPaused(a: Activity) = log("onActivityPaused: ${a.localClassName}")
            override fun onActivityStopped(a: Activity) = log("onActivityStopped: ${a.localClassName}")
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) =
                log("onActivitySaveInstanceState: ${a.localClassName}")

            override fun onActivityDestroyed(a: Activity) = log("onActivityDestroyed: ${a.localClassName}")
        })

        // 2) Зеркалим в файл ВЕСЬ logcat процесса приложения (только своя PID)
        val pid = android.os.Process.myPid().toString()
        try {
            // --pid limits output to this process, and *:V passes every tag at verbose level.
            val cmd = arrayOf("logcat", "--pid=$pid", "*:V")
            val proc = Runtime.getRuntime().exec(cmd)
            logcatProc = proc

            val input = BufferedReader(InputStreamReader(proc.inputStream))
            // The thread is a daemon so it does not keep the process alive. readLine returns null
            // once the logcat process ends, which exits the loop.
            logcatThread = thread(name = "LogcatMirror", isDaemon = true) {
                try {
                    while (true) {
                        val line = input.readLine() ?: break
                        // Mirrored lines are written as logcat prints them, with no prefix added.
                        // Empty lines are skipped.
                        if (line.isNotEmpty()) writeToFile(line + "\n", rotate = true)
                    }
                } catch (_: Exception) {
                } finally {
                    // Any read failure ends the mirror quietly, and the reader is closed in every
                    // case.
                    try { input.close() } catch (_: Exception) {}
                }
            }
            // лог сам в себя
            log("Logcat mirror started for pid=$pid")
        } catch (e: Exception) {
            logError("Failed to start logcat mirror", e)
        }
    }

    fun stopFullLogging() {
        started.set(false)
        // Destroying the logcat process ends its output, so the mirror's read either returns null
        // or throws, and the loop exits.
        try { logcatProc?.destroy() } catch (_: Exception) {}
        logcatProc = null
        try { logcatThread?.interrupt() } catch (_: Exception) {}
        logcatThread = null
        log("Logcat mirror stopped")
    }

    fun log(message: String) {
        Log.i(TAG, message)
        writeToFile("[${currentTime()}] INFO: $message\n", rotate = true)
    }

    /**
     * When a throwable is given, its stack trace follows the message. Without one, an empty line
     * is appended after the message.
     */
    fun logWarn(message: String, throwable: Throwable? = null) {
        Log.w(TAG, message, throwable)
        writeToFile(
            "[${currentTime()}] WARN: $message\n${throwable?.let { Log.getStackTraceString(it) } ?: ""}\n",
            rotate = true
        )
    }

    fun logError(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
        writeToFile(
            "[${currentTime()}] ERROR: $message\n${throwable?.let { Log.getStackTraceString(it) } ?: ""}\n",
            rotate = true
        )
    }

    /** дописывает текст в файл лога (ротация — если rotate = true) */
    private fun writeToFile(text: String, rotate: Boolean = false) {
        if (!::logFile.isInitialized) return
        try {
            // Rotation is checked before each append. The incoming size is measured as
            // text.length, a character count.
            if (rotate) rotateIfNeeded(text.length)
            // Opens the file in append mode and closes it on every call, so each entry is written
            // out before the method returns.
            FileWriter(logFile, true).use { it.append(text) }
        } catch (e: Exception) {
            Log.e(TAG, "Error writing to log file", e)
        }
    }

    private fun rotateIfNeeded(incomingLen: Int) {
        try {
            val cur = if (logFile.exists()) logFile.length() else 0L
            // Example: a 2,097,100-byte file plus 100 incoming chars gives 2,097,200. That exceeds
            // 2,097,152, so the file is renamed to the backup and the text starts a new file.
            if (cur.coerceAtLeast(0L) + incomingLen <= MAX_BYTES) return
            val backup = File(logFile.parentFile, FILE_NAME + BACKUP_SUFFIX)
            // Only one backup is kept, so the older backup is deleted before the rename.
            if (backup.exists()) backup.delete()
            if (logFile.exists()) logFile.renameTo(backup)
        } catch (e: Exception) {
            Log.e(TAG, "rotateIfNeeded failed", e)
        }
    }
    /**
     * A new SimpleDateFormat is built per call because that class is not thread-safe, and both the
     * mirror thread and callers write here.
     */
    private fun currentTime(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

    private const val MAX_BYTES = 2 * 1024 * 1024 // 2 МБ
    private const val BACKUP_SUFFIX = ".1"
}
