/*
 * Adds a floating support button to an activity when support mode returns info, and runs a report
 * flow from that button. attach starts the journal, crash hook, logcat capture and lifecycle
 * hooks, then registers a save-document launcher. A tap calls open, which builds the report off
 * the main thread and then offers to send, save or share it. Report building, uploading and saving
 * each run on their own thread and return through runOnUiThread, checking the activity is still
 * alive before showing any dialog. The pending variable is the only state that the click handler
 * and the save callback share.
 */
package com.norvavex.bronline.neizzir.support

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.norvavex.bronline.neizzir.KolsonTlsBridge
import java.io.File
import java.io.FileInputStream
import kotlin.concurrent.thread

/**
 * Support UI. [attach] adds a small "Поддержка" button to the activity when
 * support mode is on. The button builds a report, which can then be sent,
 * saved as a ZIP or shared.
 */
object SupportUi {

    private const val ACCENT = "#00E5CC"
    private const val CARD = "#1A1A1F"

    @JvmStatic
    fun attach(activity: AppCompatActivity) {
        // When SupportMode.info gives null, nothing is installed: no logging, no launcher and no
        // button.
        val info = SupportMode.info(activity) ?: return

        SupportJournal.init(activity)
        SupportCrash.install(activity)
        SupportLogcat.start(activity)
        try {
            // If the TLS bridge fails to enable diagnostic logging, the error is swallowed so the
            // rest of attach still runs.
            KolsonTlsBridge.setDiagnosticLoggingEnabled(true)
        } catch (_: Throwable) {}
        SupportJournal.event("S0_start", fields = mapOf("tag" to info.tag))
        SupportLifecycle.install(activity.application)

        // Report file waiting for the user to pick a save location.
        var pending: File? = null
        // The ActivityResult API requires registration before the activity reaches STARTED, so
        // attach has to be called early, for example in onCreate.
        val saver = activity.registerForActivityResult(
            ActivityResultContracts.CreateDocument("application/zip")
        ) { target: Uri? ->
            val source = pending
            // pending is cleared before the copy starts, so a later result cannot reuse the same
            // file.
            pending = null
            if (target != null && source != null) {
                thread(name = "SupportSave") {
                    val ok = try {
                        // If openOutputStream returns null, the use block is skipped and the !=
                        // null check makes ok false; any exception during the copy also makes it
                        // false.
                        activity.contentResolver.openOutputStream(target)?.use { out ->
                            FileInputStream(source).use { it.copyTo(out) }
                        } != null
                    } catch (_: Throwable) {
                        false
                    }
                    activity.runOnUiThread {
                        message(
                            activity,
                            if (ok) "Отчёт сохранён." else "Не удалось сохранить отчёт."
                        )
                    }
                }
            }
        }

        val button = TextView(activity).apply {
            text = "Поддержка"
            setTextColor(Color.parseColor(ACCENT))
            setTypeface(typeface, Typeface.BOLD)
            textSize = 13f
            // With 12 dp as p, the horizontal padding is 12 dp and the vertical padding is 6 dp.
            val p = dp(activity, 12)
            setPadding(p, p / 2, p, p / 2)
            background = GradientDrawable().apply {
                setColor(Color.parseColor(CARD))
                cornerRadius = dp(activity, 16).toFloat()
                setStroke(dp(activity, 1), Color.parseColor(ACCENT))
            }
            alpha = 0.92f
            // The callback sets pending before it launches the picker, because the result handler
            // reads pending; the file name becomes the suggested document name.
            setOnClickListener { open(activity, info) { file ->
                pending = file
                saver.launch(file.name)
            } }
        }
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL or Gravity.END
        ).apply { setMargins(0, 0, dp(activity, 8), 0) }
        // addContentView places the button over the existing content, vertically centered at the
        // end edge with an 8 dp margin.
        activity.addContentView(button, lp)
    }

    // The window with the report and the actions.
    private fun open(
        activity: AppCompatActivity,
        info: SupportMode.Info,
        onSave: (File) -> Unit
    ) {
        // The dialog cannot be cancelled, so the user waits until the build thread dismisses it.
        val progress = AlertDialog.Builder(activity)
            .setTitle("Поддержка")
            .setMessage("Собираю отчёт…")
            .setCancelable(false)
            .show()

        thread(name = "SupportReport") {
            val report = try {
                SupportReport.build(activity)
            } catch (t: Throwable) {
                // A failed build is recorded with the exception class name, and the null report
                // leads to the error message below.
                SupportJournal.mark("R1_report_failed", false, t.javaClass.name)
                null
            }

            activity.runOnUiThread {
                try { progress.dismiss() } catch (_: Throwable) {}
                // Dialogs are skipped once the activity is finishing or destroyed, since showing
                // them then would fail or leak a window.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread

                if (report == null) {
                    message(activity, "Не удалось собрать отчёт.")
                    return@runOnUiThread
                }

                // Integer division rounds down, so 5000 bytes shows as 4 KB and anything under
                // 1024 bytes shows as 0.
                val size = report.file.length() / 1024
                AlertDialog.Builder(activity)
                    .setTitle("Отчёт готов")
                    .setMessage(
                        report.conclusion +
                        "\n\nРазмер: $size КБ." +
                        " В отчёт входят ключ лаунчера, идентификатор и" +
                        " сведения об устройстве и полный журнал приложения" +
                        " без сокращений. Его получит только поддержка." +
                        " Отчёт никуда не уходит, пока вы не нажмёте кнопку."
                    )
                    .setPositiveButton("Отправить отчёт") { _, _ ->
                        send(activity, info, report.file)
                    }
                    .setNeutralButton("Сохранить ZIP") { _, _ -> onSave(report.file) }
                    .setNegativeButton("Поделиться…") { _, _ -> share(activity, report.file) }
                    .show()
            }
        }
    }

    internal fun send(activity: AppCompatActivity, info: SupportMode.Info, file: File) {
        val progress = AlertDialog.Builder(activity)
            .setMessage("Отправляю отчёт…")
            .setCancelable(false)
            .show()

        thread(name = "SupportUpload") {
            // The upload blocks this background thread, and its success flag is journaled as
            // R2_report_upload before the UI is updated.
            val outcome = SupportUploader.upload(file, info)
            SupportJournal.mark("R2_report_upload", outcome.ok)

            activity.runOnUiThread {
                try { progress.dismiss() } catch (_: Throwable) {}
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread

                if (outcome.ok) {
                    message(
                        activity,
                        "Отчёт отправлен." +
                            if (outcome.reportId.isNotEmpty()) "\nНомер: ${outcome.reportId}" else ""
                    )
                } else {
                    AlertDialog.Builder(activity)
                        .setTitle("Отчёт не отправлен")
                        .setMessage(
                            "Причина: ${outcome.message}.\n\nФайл сохранён на" +
                                " устройстве. Его можно передать вручную."
                        )
                        .setPositiveButton("Поделиться…") { _, _ -> share(activity, file) }
                        .setNegativeButton("Закрыть", null)
                        .show()
                }
            }
        }
    }

    internal fun share(activity: AppCompatActivity, file: File) {
        try {
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for this file's directory; otherwise the exception falls through to the
            // catch, which shows the file path instead.
            val uri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.provider", file
            )

            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant, the receiving app could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            activity.startActivity(Intent.createChooser(send, "Передать отчёт"))
        } catch (t: Throwable) {
            message(activity, "Не удалось открыть «Поделиться». Файл: ${file.absolutePath}")
        }
    }

    internal fun message(activity: AppCompatActivity, text: String) {
        // Does nothing on a dying activity, so callers can call it without checking first.
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setMessage(text)
            .setPositiveButton("OK", null)
            .show()
    }

    private fun dp(activity: AppCompatActivity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()
}
