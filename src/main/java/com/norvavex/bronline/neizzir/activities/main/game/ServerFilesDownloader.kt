/*
 * Checks a settings file for server mode, then fetches a checksum manifest and the files it lists
 * from the KOLSON endpoint group into a cache under the external files dir, with a modal progress
 * dialog. The manifest is parsed into entries that go to ServerFilesCache.prepare, along with
 * downloadFile and a progress callback that updates the dialog's views. installPreparedFiles
 * builds a cache over the same root and copies its contents into the external files dir.
 * applyServerModeFiles then edits data/texdb.dat and data/config.dat in place. Each public entry
 * point switches to Dispatchers.IO and moves to Main only for dialog work.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.network.DownloadSpec
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.google.android.material.card.MaterialCardView

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Downloads server files into a prepared cache and installs them into the game data.
 */
object ServerFilesDownloader {
    private const val TAG = "ServerFilesDownloader"
    /**
     * Fetched from the same "/Custom/" prefix that downloadFile puts in front of each entry path.
     */
    private const val CHECKSUMS_FILE = "checksums.json"

    /**
     * Download server files and update the prepared cache.
     *
     * Returns true when server mode is disabled, false when server mode is enabled
     * but preparation failed.
     */
    suspend fun checkAndDownload(
        activity: Activity,
        settingsFile: File,
        externalFilesDir: File
    ): Boolean = withContext(Dispatchers.IO) {
        // Disabled mode returns true, so callers treat "nothing to do" as success. A missing or
        // unreadable settings file counts as disabled.
        if (!isServerModeEnabled(settingsFile)) return@withContext true

        // Declared outside the try so that the finally block can dismiss whatever dialog was
        // shown.
        var progressDialog: Dialog? = null
        try {
            // A manifest failure returns false before any dialog exists, so the finally block has
            // nothing to dismiss.
            val checksums = loadChecksums() ?: return@withContext false
            // Dialog views must be created on the main thread. Passing 0 files makes the counter
            // start on its placeholder text.
            val (dialog, progressCallback) = withContext(Dispatchers.Main) {
                showDownloadDialog(activity, 0)
            }
            progressDialog = dialog

            val cache = ServerFilesCache(ServerFilesCache.rootFor(externalFilesDir))
            // Errors thrown by prepare, or while parsing the manifest, land in the generic catch
            // below and produce false.
            cache.prepare(checksums, ::downloadFile, progressCallback)
            true
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine propagates instead of being logged and
            // reported as a preparation failure.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Server file preparation failed; keeping the last prepared set", e)
            false
        } finally {
            // NonCancellable lets the dismissal run even when the coroutine is already cancelled.
            // Main is needed because a Dialog may only be touched on the UI thread.
            withContext(NonCancellable + Dispatchers.Main) {
                progressDialog?.dismiss()
            }
        }
    }

    /**
     * Install the last prepared cache generation into the external files dir.
     *
     * Returns true when server mode is disabled, false when installation threw.
     */
    suspend fun installPreparedFiles(
        settingsFile: File,
        externalFilesDir: File
    ): Boolean = withContext(Dispatchers.IO) {
        if (!isServerModeEnabled(settingsFile)) return@withContext true
        try {
            // The result of install becomes the return value; only a thrown exception is turned
            // into false here.
            ServerFilesCache(ServerFilesCache.rootFor(externalFilesDir))
                .install(externalFilesDir)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Server file installation failed; launch may continue", e)
            false
        }
    }

    private fun isServerModeEnabled(settingsFile: File): Boolean {
        // A path that is absent or is a directory is treated as disabled and never parsed.
        if (!settingsFile.isFile) return false
        return try {
            ServerModeManager.isServerModeEnabled(settingsFile)
        } catch (error: Exception) {
            Log.e(TAG, "Error reading settings", error)
            // A settings file that cannot be parsed also disables server mode rather than failing
            // the caller.
            false
        }
    }

    private suspend fun loadChecksums(): List<ServerFileEntry>? {
        // The trailing lambda is a validator: it accepts a response body only when it parses as a
        // manifest.
        val manifest = NetworkRuntime.router.getBytes(
            group = EndpointGroup.KOLSON,
            path = "/Custom/$CHECKSUMS_FILE",
        ) { bytes -> runCatching { ServerFilesManifest.parse(bytes.toString(Charsets.UTF_8)) }.isSuccess }
        if (manifest !is NetworkResult.Success) return null
        // The body is parsed a second time to get the entries; anything thrown here reaches the
        // catch in checkAndDownload.
        val json = manifest.value.toString(Charsets.UTF_8)
        return ServerFilesManifest.parse(json)
    }

    private suspend fun downloadFile(entry: ServerFileEntry, destFile: File): Boolean {
        // The manifest entry supplies the expected size and SHA-1 that the router checks against
        // the downloaded file at destFile.
        val result = NetworkRuntime.router.download(
            group = EndpointGroup.KOLSON,
            path = "/Custom/${entry.path}",
            spec = DownloadSpec(
                destination = destFile,
                expectedSize = entry.size,
                expectedSha1 = entry.sha1,
            ),
        )
        // Every non-Success result collapses to false, with no detail passed back to the cache.
        return result is NetworkResult.Success
    }

    /**
     * Must run on the main thread. It builds and shows a non-cancellable full-screen dialog and
     * returns it together with a callback that rewrites its text views and progress bar.
     */
    private fun showDownloadDialog(
        activity: Activity,
        totalFiles: Int
    ): Pair<Dialog, (DownloadProgress) -> Unit> {
        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Neither the back button nor an outside touch can close the dialog; only the dismiss
            // in checkAndDownload removes it.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        val extraBoldFont = ResourcesCompat.getFont(activity, R.font.montserrat_extra_bold)

        val rootLayout = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#B3000000"))
        }

        val cardView = MaterialCardView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
                marginStart = dpToPx(activity, 32)
                marginEnd = dpToPx(activity, 32)
            }
            radius = dpToPx(activity, 20).toFloat()
            cardElevation = dpToPx(activity, 8).toFloat()
            setCardBackgroundColor(Color.parseColor("#121217"))
            strokeWidth = dpToPx(activity, 1)
            setStrokeColor(Color.parseColor("#1AFFFFFF"))
        }

        val contentLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                dpToPx(activity, 24),
                dpToPx(activity, 32),
                dpToPx(activity, 24),
                dpToPx(activity, 32)
            )
            gravity = Gravity.CENTER_HORIZONTAL
        }

        val iconContainer = MaterialCardView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                dpToPx(activity, 64),
                dpToPx(activity, 64)
            )
            radius = dpToPx(activity, 16).toFloat()
            cardElevation = 0f
            setCardBackgroundColor(Color.parseColor("#1A00E5CC"))
        }

        val iconView = ImageView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                dpToPx(activity, 32),
                dpToPx(activity, 32)
            ).apply {
                gravity = Gravity.CENTER
            }
            setImageResource(R.drawable.neizzir20_ic_play_triangle)
            setColorFilter(Color.parseColor("#00E5CC"))
        }
        iconContainer.addView(iconView)
        contentLayout.addView(iconContainer)

        val titleView = TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(activity, 20)
            }
            text = "Подготовка файлов сервера"
            setTextColor(Color.WHITE)
            textSize = 20f
            typeface = extraBoldFont
        }
        contentLayout.addView(titleView)

        val currentFileView = TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(activity, 8)
            }
            text = "Подготовка..."
            setTextColor(Color.parseColor("#808080"))
            textSize = 13f
        }
        contentLayout.addView(currentFileView)

        val progressTextView = TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(activity, 12)
            }
            // A positive count shows "0 / N"; otherwise the placeholder text is shown until the
            // first progress update arrives.
            text = if (totalFiles > 0) "0 / $totalFiles файлов" else "Подготовка..."
            setTextColor(Color.parseColor("#00E5CC"))
            textSize = 14f
            typeface = extraBoldFont
        }
        contentLayout.addView(progressTextView)

        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(activity, 8)
            ).apply {
                topMargin = dpToPx(activity, 20)
            }
            // The bar works in percent, which matches the 0–100 values computed in the callback.
            max = 100
            progress = 0
            progressTintList = ColorStateList.valueOf(Color.parseColor("#00E5CC"))
            progressBackgroundTintList = ColorStateList.valueOf(Color.parseColor("#1AFFFFFF"))
        }
        contentLayout.addView(progressBar)

        cardView.addView(contentLayout)
        rootLayout.addView(cardView)
        dialog.setContentView(rootLayout)

        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.5f)
        }

        dialog.show()

        // The cache may call this from an IO thread, so every view update is posted through
        // runOnUiThread.
        val progressCallback: (DownloadProgress) -> Unit = { progress ->
            activity.runOnUiThread {
                currentFileView.text = progress.currentFile
                progressTextView.text = if (progress.totalFiles > 0) {
                    "${progress.currentIndex} / ${progress.totalFiles} файлов"
                } else {
                    "Подготовка..."
                }

                // With no file total known there is nothing to measure against, so the bar
                // animates indeterminately.
                progressBar.isIndeterminate = progress.totalFiles == 0
                // Byte counts take priority over file counts. For example, 512 of 2048 bytes gives
                // 25, and with no byte total, file 3 of 12 also gives 25.
                val percent = if (progress.totalBytes > 0) {
                    ((progress.bytesDownloaded * 100) / progress.totalBytes).toInt()
                } else if (progress.totalFiles > 0) {
                    (progress.currentIndex * 100) / progress.totalFiles
                } else {
                    0
                }
                progressBar.progress = percent
            }
        }

        return Pair(dialog, progressCallback)
    }

    private fun dpToPx(activity: Activity, dp: Int): Int {
        // The result is truncated toward zero. For example, 32 dp at density 2.75 gives 88 px.
        return (dp * activity.resources.displayMetrics.density).toInt()
    }

    /**
     * Returns nothing. The two data files are patched independently, a missing one is only logged,
     * and any exception is logged and swallowed.
     */
    suspend fun applyServerModeFiles(settingsFile: File, externalFilesDir: File) {
        withContext(Dispatchers.IO) {
            try {
                if (!isServerModeEnabled(settingsFile)) {
                    Log.d(TAG, "Server mode disabled, skipping applyServerModeFiles")
                    return@withContext
                }

                val dataDir = File(externalFilesDir, "data")
                val texdbFile = File(dataDir, "texdb.dat")
                val configFile = File(dataDir, "config.dat")

                Log.d(TAG, "Looking for texdb at: ${texdbFile.absolutePath}")

                if (texdbFile.exists()) {
                    applyServerTexDb(texdbFile)
                } else {
                    Log.w(TAG, "texdb.dat not found at path: ${texdbFile.absolutePath}")
                }

                if (configFile.exists()) {
                    applyServerConfig(configFile)
                } else {
                    Log.w(TAG, "config.dat not found at path: ${configFile.absolutePath}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in applyServerModeFiles", e)
            }
        }
    }

    /**
     * Reads the whole file, removes every existing DM line (trimmed, case-insensitive), then
     * reinserts one DM line. Because of that removal, repeated runs leave exactly one DM line. For
     * example, ["A", "TEXDB NEIZZIR/NEIZZIR"] becomes ["A", "TEXDB NEIZZIR/DMNEIZZIR", "TEXDB
     * NEIZZIR/NEIZZIR"].
     */
    private fun applyServerTexDb(texdbFile: File) {
        try {
            val lines = texdbFile.readLines().toMutableList()
            val targetLine = "TEXDB NEIZZIR/NEIZZIR"
            val lineToInsert = "TEXDB NEIZZIR/DMNEIZZIR"

            // 1. ВАЖНО: Сразу удаляем СТАРУЮ строку, чтобы она не путалась
            val cleanLines = lines.filterNot { it.trim().equals(lineToInsert, ignoreCase = true) }.toMutableList()

            // 2. Теперь ищем основную строку NEIZZIR в очищенном файле
            val targetIndex = cleanLines.indexOfFirst { it.trim().equals(targetLine, ignoreCase = true) }

            // Inserting at the matched index pushes the original line down by one, so the DM line
            // always sits directly above the first match.
            if (targetIndex >= 0) {
                // 3. Вставляем новую строку ПЕРЕД той, индекс которой мы нашли
                cleanLines.add(targetIndex, lineToInsert)
                Log.i(TAG, "applyServerTexDb: added '$lineToInsert' ABOVE '$targetLine'")
            } else {
                // Если строка NEIZZIR вообще пропала, просто ставим DM строку первой
                cleanLines.add(0, lineToInsert)
                Log.w(TAG, "applyServerTexDb: NEIZZIR not found, added DM at the top")
            }

            // readLines strips line terminators, so the rewrite uses "\n" between lines and drops
            // any trailing newline.
            texdbFile.writeText(cleanLines.joinToString("\n"))
            Log.i(TAG, "applyServerTexDb: successfully updated texdb.dat")
        } catch (e: Exception) {
            Log.e(TAG, "Error in applyServerTexDb", e)
        }
    }

    /**
     * Uses the same remove-then-insert pattern as applyServerTexDb, so repeated runs keep a single
     * DM line. When the target line is missing, the fallback position differs.
     */
    private fun applyServerConfig(configFile: File) {
        try {
            if (!configFile.exists()) return
            val lines = configFile.readLines().toMutableList()

            // In Kotlin source "\\\\" is two backslashes, so these match file lines that literally
            // contain two backslash characters.
            val targetLine = "CDIMAGE NEIZZIR\\\\NEIZZIR.bpc"
            val lineToInsert = "CDIMAGE NEIZZIR\\\\DMNEIZZIR.bpc"

            // Удаляем старую версию строки, если она вдруг затесалась
            lines.removeAll { it.trim().equals(lineToInsert, ignoreCase = true) }

            // Ищем индекс основной строки
            val targetIndex = lines.indexOfFirst { it.trim().equals(targetLine, ignoreCase = true) }

            // The match is trimmed and case-insensitive, but the inserted text is always the exact
            // lineToInsert, with no leading whitespace.
            if (targetIndex >= 0) {
                // Вставляем на позицию найденной строки (новая встанет ВЫШЕ, а старая сместится ВНИЗ)
                lines.add(targetIndex, lineToInsert)
                Log.i(TAG, "applyServerConfig: Inserted DM line ABOVE original at index $targetIndex")
            } else {
                // Если строки вдруг нет, добавляем на позицию 2 или в конец
                if (lines.size >= 2) lines.add(2, lineToInsert) else lines.add(lineToInsert)
                Log.w(TAG, "applyServerConfig: Original line not found, added DM line anyway")
            }

            // As with texdb.dat, the file is rejoined with "\n" and any trailing newline is lost.
            configFile.writeText(lines.joinToString("\n"))
            Log.i(TAG, "applyServerConfig: successfully updated config.dat")
        } catch (e: Exception) {
            Log.e(TAG, "Error in applyServerConfig", e)
        }
    }
}
