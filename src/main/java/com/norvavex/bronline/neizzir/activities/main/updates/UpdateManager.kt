/*
 * Checks for a newer launcher build and walks the user through confirming, downloading and
 * installing it. checkForUpdate fetches the check result off the main thread, then feeds it into
 * showUpdateDialog, which leads to showDownloadProgressDialog and then either installApk on
 * success or showDownloadErrorDialog on failure, which can start the download again. All steps run
 * in one main-thread scope, and each step re-checks isActivityUsable before touching UI, because
 * the activity may finish while network work is running. A mandatory update removes every dismiss
 * option, so the user can only update or open the messaging channel.
 */
package com.norvavex.bronline.neizzir.activities.main.updates

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateManager(
    private val activity: Activity
) {

    /**
     * SupervisorJob keeps one failed check or download from cancelling sibling coroutines.
     * Main.immediate runs the launch body right away when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun checkForUpdate(forceRefresh: Boolean = false) {
        scope.launch {
            // Only the cached result is consulted here, without network access, to decide whether
            // the delayed busy dialog is worth arming.
            val hadKnownCheck = LauncherUpdateChecker.peekLastKnownCheck(activity) != null
            var pendingDialog: LauncherDialogHelper.ProgressHandle? = null
            // Show a busy hint only if a forced check takes noticeably long and nothing is cached yet
            val dialogJob = if (forceRefresh && !hadKnownCheck) {
                // Child of the outer launch: if the fetch finishes within the 500 ms delay, the
                // finally block cancels this job before it creates a dialog, so quick checks show
                // nothing at all.
                launch {
                    delay(500L)
                    if (isActivityUsable()) {
                        pendingDialog = LauncherDialogHelper.createBusyDialog(
                            context = activity,
                            title = "Проверка обновления",
                            message = "Идет поиск лучшего сервера..."
                        ).also { it.show() }
                    }
                }
            } else {
                null
            }
            try {
                // The fetch runs on the IO dispatcher; a null result means no usable check was
                // obtained, and nothing is shown.
                val updateCheck = withContext(Dispatchers.IO) {
                    LauncherUpdateChecker.fetchUpdateCheck(
                        context = activity,
                        forceRefresh = forceRefresh
                    )
                }

                if (updateCheck == null || !isActivityUsable()) {
                    // Returning from inside try still runs the finally block, so the busy dialog
                    // is cleaned up on every exit path.
                    return@launch
                }

                if (updateCheck.requiresUpdate) {
                    showUpdateDialog(updateCheck)
                }
            } finally {
                // Cancel comes before dismiss so the delayed job cannot create a new dialog after
                // cleanup. If the dialog was never created, pendingDialog stays null and dismiss
                // is skipped.
                dialogJob?.cancel()
                pendingDialog?.dismiss()
            }
        }
    }

    private fun showUpdateDialog(updateCheck: LauncherUpdateCheck) {
        if (!isActivityUsable()) return

        // A mandatory update hides the negative button and makes the dialog non-cancelable, so
        // confirming is the only way forward.
        val title = if (updateCheck.requiresMandatoryUpdate) {
            "Доступно обязательное обновление"
        } else {
            "Доступна новая версия"
        }

        val message = if (updateCheck.requiresMandatoryUpdate) {
            "На сервере доступна версия ${updateCheck.remoteInfo.version.raw}. Чтобы продолжить, установите обновление."
        } else {
            "На сервере доступна версия ${updateCheck.remoteInfo.version.raw}. Обновить лаунчер сейчас?"
        }

        LauncherDialogHelper.showConfirmDialog(
            context = activity,
            title = title,
            message = message,
            confirmText = "Обновить",
            negativeText = if (updateCheck.requiresMandatoryUpdate) null else "Позже",
            cancelable = !updateCheck.requiresMandatoryUpdate,
            onConfirm = {
                showDownloadProgressDialog(updateCheck)
            }
        )
    }

    private fun showDownloadProgressDialog(updateCheck: LauncherUpdateCheck) {
        // The cancel button does not stop the download. It only opens the messaging channel, and
        // the download coroutine keeps running.
        val dialog = LauncherDialogHelper.createDeterminateProgressDialog(
            context = activity,
            title = if (updateCheck.requiresMandatoryUpdate) {
                "Обязательное обновление"
            } else {
                "Скачивание обновления"
            },
            maxProgress = 100,
            cancelText = "Открыть Telegram",
            onCancel = {
                openTelegram()
            }
        )
        dialog.show()
        dialog.setStatus("Подготовка загрузки")
        dialog.setMessage("Скачиваем версию ${updateCheck.remoteInfo.version.raw}...")

        scope.launch {
            val result = LauncherUpdateChecker.downloadUpdate(
                context = activity,
                preferredMirror = updateCheck.preferredMirror
            ) { progress, downloadedBytes, totalBytes ->
                withContext(Dispatchers.Main) {
                    if (!isActivityUsable()) {
                        return@withContext
                    }
                    dialog.setProgress(progress, 100)
                    dialog.setStatus(
                        "Загружено ${formatMegabytes(downloadedBytes)} / ${formatMegabytes(totalBytes)} МБ ($progress%)"
                    )
                    dialog.setMessage("Файл update.apk загружается с лучшего доступного CDN...")
                }
            }

            // Checked after the download returns, because the activity may have closed while it
            // ran.
            if (!isActivityUsable()) {
                dialog.dismiss()
                return@launch
            }

            result.onSuccess { apkFile ->
                dialog.dismiss()
                NeizzirToast.show(
                    activity,
                    "APK загружен, запускаю установку…",
                    Toast.LENGTH_SHORT
                )
                installApk(apkFile)
            }.onFailure { error ->
                dialog.dismiss()
                showDownloadErrorDialog(
                    updateCheck = updateCheck,
                    message = error.toUserMessage()
                )
            }
        }
    }

    /**
     * Retry calls showDownloadProgressDialog again, which builds a new progress dialog and starts
     * a new download from scratch.
     */
    private fun showDownloadErrorDialog(
        updateCheck: LauncherUpdateCheck,
        message: String
    ) {
        if (!isActivityUsable()) return

        LauncherDialogHelper.showActionDialog(
            context = activity,
            title = "Не удалось скачать обновление",
            message = message,
            actions = listOf(
                LauncherDialogHelper.ActionItem(
                    title = "Повторить",
                    subtitle = "Попробовать скачать версию ${updateCheck.remoteInfo.version.raw} ещё раз.",
                    icon = true,
                    onClick = {
                        showDownloadProgressDialog(updateCheck)
                    }
                ),
                LauncherDialogHelper.ActionItem(
                    title = "Открыть Telegram",
                    subtitle = "Ручная установка на случай, если оба CDN сейчас недоступны.",
                    onClick = {
                        openTelegram()
                        // A mandatory update must not be dismissable, so bring the dialog back
                        if (updateCheck.requiresMandatoryUpdate) {
                            // Re-showing is posted to the decor view so it runs after the current
                            // click has been handled and the dialog has closed. For a mandatory
                            // update, this keeps the error dialog on screen after the messaging
                            // channel is opened.
                            activity.window?.decorView?.post {
                                if (isActivityUsable()) {
                                    showDownloadErrorDialog(updateCheck, message)
                                }
                            }
                        }
                    }
                )
            ),
            negativeText = if (updateCheck.requiresMandatoryUpdate) null else "Позже",
            cancelable = !updateCheck.requiresMandatoryUpdate
        )
    }

    private fun installApk(apkFile: File) {
        // If the returned file is missing, the code falls back to the fixed update.apk name in the
        // app's external files directory.
        val targetFile = when {
            apkFile.exists() -> apkFile
            else -> File(activity.getExternalFilesDir(null), APK_FILE_NAME)
        }

        if (!targetFile.exists()) {
            NeizzirToast.show(activity, "Файл update.apk не найден", Toast.LENGTH_LONG)
            return
        }

        // The authority must match a FileProvider declared for this package that covers the file's
        // directory; otherwise getUriForFile throws.
        val apkUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.provider",
            targetFile
        )

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read-grant flag lets the package installer open the content URI, which it could
            // not read without this permission.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // Resolving first avoids ActivityNotFoundException on devices with no handler for APK
        // installs.
        if (installIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(installIntent)
        } else {
            NeizzirToast.show(activity, "Не найдено приложение для установки APK", Toast.LENGTH_LONG)
        }
    }

    private fun openTelegram() {
        // The app-specific intent is tried first. If that app is not installed, a plain VIEW
        // intent lets any browser or handler open the link.
        val telegramIntent = Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_LINK))
        telegramIntent.setPackage("org.telegram.messenger")
        try {
            activity.startActivity(telegramIntent)
        } catch (_: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_LINK)))
        }
    }

    private fun formatMegabytes(bytes: Long): String {
        // Bytes are divided by 1,048,576 and formatted to one decimal place. For example,
        // 1,572,864 bytes gives "1.5". Locale.US keeps the decimal point as a dot.
        val megabytes = bytes.toDouble() / BYTES_IN_MEGABYTE
        return String.format(Locale.US, "%.1f", megabytes)
    }

    private fun Throwable.toUserMessage(): String {
        // The timeout case must come first because SocketTimeoutException is itself an
        // IOException. After that, a non-blank exception message wins; only blank or missing
        // messages fall back to the generic network or download text.
        return when (this) {
            is SocketTimeoutException -> "Сервер слишком долго не отвечает. Проверьте сеть или попробуйте ещё раз."
            else -> localizedMessage?.takeIf { it.isNotBlank() }
                ?: if (this is IOException) "Ошибка сети при загрузке обновления." else "Не удалось скачать обновление."
        }
    }

    private fun isActivityUsable(): Boolean {
        // isDestroyed is checked as well as isFinishing, because a destroyed activity can no
        // longer host dialogs.
        return !activity.isFinishing && !activity.isDestroyed
    }

    companion object {
        private const val APK_FILE_NAME = "update.apk"
        private const val TELEGRAM_LINK = "https://t.me/+exampleInviteCode"
        private const val BYTES_IN_MEGABYTE = 1024.0 * 1024.0
    }
}
