/*
 * Runs the game launch sequence. start admits only one launch at a time and hands off to
 * startLocked, which checks for a mandatory update, prompts the installer, then prepares
 * resources, settings, server files and patched data on the IO dispatcher. It then checks cache
 * size and validity, and prepares the interface and Umbrella before launching. Dialogs and toasts
 * go through the Main dispatcher. The isStarting flag and the CustomResources launch bracket are
 * shared state that start always releases, and once the progress dialog exists, startLocked's
 * finally recovers custom resources and dismisses it.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.app.Dialog
import android.util.Log
import com.norvavex.bronline.neizzir.LauncherNickname
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository
import com.norvavex.bronline.neizzir.activities.main.ui.NEIZZIR
import com.norvavex.bronline.neizzir.activities.main.updates.LauncherUpdateChecker
import com.norvavex.bronline.neizzir.activities.main.util.CacheValidationState
import com.norvavex.bronline.neizzir.activities.main.util.CacheValidator
import com.norvavex.bronline.neizzir.activities.main.util.CommonBpcPatcher
import com.norvavex.bronline.neizzir.activities.main.util.CustomResources
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.activities.main.util.NoesisCrosshairLayout
import com.norvavex.bronline.neizzir.activities.main.util.ResourceFileSafety
import com.norvavex.bronline.neizzir.activities.main.util.SborksResourcesForLaunch
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import com.norvavex.bronline.neizzir.support.SupportTrace
import com.norvavex.bronline.neizzir.umbrella.UmbrellaManager
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object GameStarter {

    /**
     * Readable from any thread; only start writes it, setting it before startLocked and clearing
     * it in the finally.
     */
    @Volatile
    var isStarting: Boolean = false
        private set

    internal fun requireNickname(activity: Activity): Boolean {
        // A blank or whitespace-only nickname counts as missing; focus moves only when the
        // activity is a NEIZZIR, while the toast shows either way.
        if (LauncherNickname.read(activity).isNotBlank()) return true
        (activity as? NEIZZIR)?.focusNicknameField()
        NeizzirToast.show(activity, "Введите сначала ник в верхнем окне")
        return false
    }

    suspend fun start(activity: Activity, settingsRepo: SettingsRepository) {
        if (!requireNickname(activity)) return
        // The || short-circuits, so beginLaunch is called only when no start is running, and the
        // finally below, with its endLaunch, is reached only after beginLaunch accepted this
        // launch.
        if (isStarting || !CustomResources.beginLaunch()) {
            Log.w("GameStarter", "Start ignored (already running)")
            return
        }
        isStarting = true
        try {
            startLocked(activity, settingsRepo)
        } finally {
            isStarting = false
            CustomResources.endLaunch()
        }
    }

    private suspend fun startLocked(activity: Activity, settingsRepo: SettingsRepository) {
        val waitingDialog = Ref.ObjectRef<LauncherDialogHelper.ProgressHandle?>()
        // A cached check skips the network. Otherwise a busy dialog opens on Main while the check
        // runs on IO, and the run block's last value becomes updateCheck. A null result does not
        // stop the launch, because only a true requiresMandatoryUpdate does.
        val updateCheck = LauncherUpdateChecker.peekLastKnownCheck(activity) ?: run {
            waitingDialog.element = withContext(Dispatchers.Main) { startLockedBusyDialog(activity) }
            withContext(Dispatchers.IO) { startLockedUpdateCheck(activity) }
        }
        // The dialog ref stays empty when the cached result was used.
        withContext(Dispatchers.Main) { dismissWaitingDialog(waitingDialog) }
        if (updateCheck?.requiresMandatoryUpdate == true) {
            withContext(Dispatchers.Main) { checkUpdateAndNotify(activity) }
            return
        }
        // These early exits happen before the progress dialog and the try, so the finally cleanup
        // below does not run for them.
        if (!InstallerManager.checkAndPrompt(activity)) return

        val progress = withContext(Dispatchers.Main) { startLockedProgress(activity) }
        // Set inside startLockedResources; later it decides whether SBORKS files are finalized and
        // marked as launched.
        val sborksResourcesPrepared = Ref.BooleanRef()
        SupportTrace.launch("P0_launch_start")
        try {
            // Recovery, game files, stock data, SBORKS and Custom resources for the launch.
            withContext(Dispatchers.IO) { startLockedResources(activity, sborksResourcesPrepared) }

            // Without external storage the launch ends with no message, though the finally still
            // recovers resources and dismisses progress.
            val ext = activity.getExternalFilesDir(null) ?: return
            val gameFolder = File(ext, "NEIZZIR")
            val settingsInternal = File(activity.filesDir, "settings.ini")
            val settingsExternal = File(gameFolder, "settings.ini")

            // The settings are copied over the external copy; the flags below read the internal
            // file.
            withContext(Dispatchers.IO) {
                gameFolder.mkdirs()
                startLockedSettingsCopy(settingsInternal, settingsExternal, gameFolder, settingsRepo, activity)
            }

            // The download check and the install step are passed as lambdas, and a logging
            // callback takes whatever message and error prepareServerFilesForLaunch reports.
            prepareServerFilesForLaunch(
                { ServerFilesDownloader.checkAndDownload(activity, settingsInternal, ext) },
                { ServerFilesDownloader.installPreparedFiles(settingsInternal, ext) },
                { message, error -> Log.w("GameStarter", message, error) }
            )
            // Runs on the caller's dispatcher, not inside an IO block like its neighbours.
            ServerFilesDownloader.applyServerModeFiles(settingsInternal, ext)
            withContext(Dispatchers.IO) {
                startLockedFpsUnlock(activity, settingsRepo, settingsInternal)
                startLockedWeaponPrep(activity)
                startLockedAspectRatio(activity)
                startLockedJournal(activity)
                // common.bpc takes the data files prepared above, particle.cfg and colorcycle.dat,
                // and the winter maps unless summer is on.
                CommonBpcPatcher.apply(activity, settingsRepo.readKeyValue(settingsInternal, "iSummer") != 1)
            }

            val cacheSize = withContext(Dispatchers.IO) { startLockedCacheSize(ext) }
            // Below 1500 MB the game cache is treated as incomplete
            if (cacheSize < 1572864000L) {
                // Example: a 1,200 MB cache is 1,258,291,200 bytes, under the limit, so the dialog
                // reports 1200 of 1500 MB and the launch stops. Integer division truncates, so
                // 1,499.9 MB shows as 1499.
                Log.w("GameStarter", "Cache too small: ${cacheSize / 1048576} MB")
                SupportTrace.launch("P2_cache_small", mapOf("mb" to cacheSize / 1048576))
                withContext(Dispatchers.Main) {
                    dismissProgress(progress)
                    showInfo(
                        activity,
                        "Файлы игры не найдены",
                        "Файлов игры ${cacheSize / 1048576} МБ из 1500 МБ. Установите файлы игры через Installer."
                    )
                }
                return
            }

            // Custom and SBORKS files take their final place before validation.
            withContext(Dispatchers.IO) {
                CustomResources.finalizeForLaunch(activity)
                if (sborksResourcesPrepared.element) SborksResourcesForLaunch.finalizeForLaunch(activity)
            }

            val validator = CacheValidator()
            val summary = withContext(Dispatchers.IO) { startLockedSummary(activity, validator, gameFolder) }
            if (!summary.allValid) {
                // The trace records the validation state, the mismatch count, and at most the
                // first four mismatches joined with "|".
                SupportTrace.launch(
                    "P3_cache_invalid",
                    mapOf(
                        "state" to summary.state.toString(),
                        "mismatches" to summary.mismatches.size,
                        "first" to summary.mismatches.take(4).joinToString("|") { it.toString() }
                    )
                )
                withContext(Dispatchers.Main) { finishCacheCheck(progress, activity, summary) }
                return
            }
            // LOCAL_NEWER and NETWORK_UNVERIFIED passed the allValid check, so they are only
            // logged as warnings and the launch goes on.
            when (summary.state) {
                CacheValidationState.LOCAL_NEWER -> Log.w(
                    "GameStarter",
                    "Using local cache newer than CDN manifest: local=${summary.localCommit} remote=${summary.remoteCommit}"
                )
                CacheValidationState.NETWORK_UNVERIFIED -> Log.w(
                    "GameStarter",
                    "Cache could not be verified because patch_index is unavailable"
                )
                else -> Log.i("GameStarter", "Cache validation state=${summary.state}")
            }
            // Commit happens only after validation passed. Each earlier return skips it, while
            // recoverCustomResources in the finally runs on every path.
            withContext(Dispatchers.IO) {
                CustomResources.commitLaunch(activity)
                if (sborksResourcesPrepared.element) markLaunchedResources(activity)
            }

            val nickname = LauncherNickname.read(activity)
            if (prepareModulesForGame(activity, nickname)) {
                withContext(Dispatchers.Main) { dismissAndLaunchGame(progress, activity, nickname) }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine cancels instead of showing the failure
            // toast; the finally still runs.
            throw e
        } catch (e: Exception) {
            Log.e("GameStarter", "Fatal start error", e)
            SupportTrace.launchCancelled("prepare", e)
            withContext(Dispatchers.Main) { showLaunchCancelledToast(activity, e) }
        } finally {
            // NonCancellable lets cleanup finish in a cancelled coroutine, where a plain
            // withContext would throw at once and skip recovery.
            withContext(NonCancellable + Dispatchers.IO) { recoverCustomResources(activity) }
            // Runs after every path out of the try, including the cache-too-small path that
            // already dismissed the dialog.
            withContext(NonCancellable + Dispatchers.Main) { progress.dismiss() }
        }
    }

    /**
     * Returns false when gui.bpc preparation fails, after showing the failure, or when Umbrella is
     * not ready. Only true lets startLocked launch the game.
     */
    suspend fun prepareModulesForGame(activity: Activity, nickname: String): Boolean {
        try {
            withContext(Dispatchers.IO) {
                // The game interface: gui.bpc gets the crosshair setting and the nickname form.
                val ext = requireNotNull(activity.getExternalFilesDir(null))
                // The crosshair is on only when iCrosshair in the internal settings.ini reads
                // exactly 1.
                val crosshair = SettingsRepository(activity)
                    .readKeyValue(File(activity.filesDir, "settings.ini"), "iCrosshair") == 1
                NoesisCrosshairLayout.prepare(File(ext, "gui.bpc"), crosshair, nickname)
            }
        } catch (e: Exception) {
            // The generic catch would swallow cancellation, so it is rethrown here.
            if (e is CancellationException) throw e
            Log.e("GameStarter", "Game interface/animation preparation failed", e)
            SupportTrace.launchCancelled("modules", e)
            withContext(Dispatchers.Main) { showFailure(activity, "Не удалось подготовить игровой интерфейс", e) }
            return false
        }
        val umbrellaReady = UmbrellaManager.beforeGame(activity.applicationContext)
        val umbrellaState = UmbrellaManager.state.value
        // Umbrella's own message takes priority; the fallback text applies only when that message
        // is blank and Umbrella is not ready.
        val umbrellaText = umbrellaState.message.trim().ifEmpty {
            if (umbrellaReady) "" else "Не удалось подготовить Umbrella. Перезапустите лаунчер"
        }
        // Example: ready, enabled, message "Umbrella загружена" shows no dialog; ready but
        // disabled shows none whatever the message; not ready always shows the text.
        if (umbrellaText.isNotEmpty() && (!umbrellaReady || umbrellaState.enabled && umbrellaText != "Umbrella загружена")) {
            withContext(Dispatchers.Main) {
                showInfo(activity, "Интерфейс игры", umbrellaText)
            }
        }
        // When Umbrella is not ready, false stops the launch even after the info dialog.
        return umbrellaReady
    }

    internal fun cleanEmptyResources(activity: Activity) {
        // Throws IOException when external storage is unavailable, then logs each deleted path and
        // the total count.
        val root = activity.getExternalFilesDir(null) ?: throw IOException("Папка ресурсов недоступна")
        val deleted = ResourceFileSafety.removeEmptyResources(root)
        deleted.forEach {
            Log.w("GameStarter", "Deleted empty resource: $it")
        }
        Log.i("GameStarter", "Loose resource check: deleted=${deleted.size}")
    }

}
