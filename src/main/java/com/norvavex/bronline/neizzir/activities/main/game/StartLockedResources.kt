/*
 * Prepares game files and resources before launch, in a fixed order, and reports the result of the
 * last step, the custom server config import. Recovery and cleanup run first, then downloads and
 * best-effort copies and migrations, then resource preparation and custom resource application,
 * then the sound bank update. The BooleanRef is shared with the caller: this function sets it, and
 * it also decides whether a later bank failure aborts the launch. Steps wrapped in try or
 * runCatching only log their failures, while the unwrapped steps let an exception escape this
 * function.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.util.Log
import android.widget.Toast

import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.BotsJsonCopier
import com.norvavex.bronline.neizzir.activities.main.util.CustomResources
import com.norvavex.bronline.neizzir.activities.main.util.CustomServerConfigImporter
import com.norvavex.bronline.neizzir.activities.main.util.copyCommonBpcAndDataFiles
import com.norvavex.bronline.neizzir.activities.main.util.updateGenericBank
import com.norvavex.bronline.neizzir.activities.main.util.LocalAssemblyInstaller
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.activities.main.util.SborksResourcesForLaunch
import com.norvavex.bronline.neizzir.fragments.hitbox.HitboxConfigManager

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

/**
 * Pre-launch housekeeping; most optional resource installation and migration steps
 * log their failures and let the launch continue.
 */
internal suspend fun startLockedResources(
    activity: Activity,
    sborksResourcesPrepared: Ref.BooleanRef
): Result<Unit> {
    // These recovery and cleanup calls are not wrapped, so an exception from any of them ends the
    // function before anything is downloaded.
    LocalAssemblyInstaller.recover(activity)
    CustomResources.recover(activity)
    GameStarter.cleanEmptyResources(activity)
    // Sound slots are installed through the custom resources store, so their recovery is the
    // CustomResources.recover above.
    try {
        // The returned summary carries downloaded and skipped counts plus an errors list, and only
        // the size of that list is logged.
        val fileResult = GameFilesDownloader().downloadMissing(activity)
        Log.i(
            "GameStarter",
            "GameFiles downloaded=${fileResult.downloaded} skipped=${fileResult.skipped} errors=${fileResult.errors.size}"
        )
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so that stopping the coroutine is not swallowed by the general
        // Exception handler below.
        throw cancellation
    } catch (throwable: Exception) {
        Log.e("GameStarter", "GameFiles preparation failed; continuing launch", throwable)
    }
    runCatching {
        BotsJsonCopier.copy(activity, R.raw.zavod, "zavod.json")
    }.onFailure { Log.e("GameStarter", "BotsJsonCopier failed", it) }
    runCatching {
        HitboxConfigManager.ensureExistsIO(activity)
        HitboxConfigManager.repairConfigIfNeededIO(activity)
    }.onFailure { Log.e("GameStarter", "HitboxConfig repair failed", it) }
    runCatching {
        HudConfigMigrator.migrateTouchscreenJson(activity)
    }.onFailure { Log.e("GameStarter", "HudConfigMigrator failed", it) }

    runCatching {
        copyCommonBpcAndDataFiles(activity)
    }.onFailure { Log.e("GameStarter", "copyCommonBpcAndDataFiles failed", it) }
    ServerModeManager.restoreAnimationsForNormalMode(activity)
    ServerModeManager.prepareDmAnimations(activity)

    // The caller also reads this value through the same reference.
    sborksResourcesPrepared.element = SborksResourcesForLaunch.prepare(activity)

    CustomResources.maintainForLaunch(activity)
    CustomResources.applyForLaunch(activity)

    // Warn the user about custom textures that no longer have a stock path.
    runCatching { CustomResources.lostTextures(activity) }
        .getOrNull()
        ?.takeIf { it.isNotEmpty() }
        ?.let { lost ->
            Log.w("GameStarter", "Custom textures without a stock path skipped: ${lost.take(20)}")
            // Toasts must be shown on the main thread, and this suspend function may be running
            // elsewhere.
            activity.runOnUiThread {
                NeizzirToast.show(
                    activity,
                    "Часть Custom-текстур устарела после обновления игры и пропущена. " +
                        "Примените их заново в Custom",
                    Toast.LENGTH_LONG
                )
            }
        }

    // An exception thrown inside onFailure escapes startLockedResources as an exception, not as a
    // failed Result.
    runCatching { activity.updateGenericBank() }
        .onFailure {
            // Fatal once SBORKS resources were prepared; otherwise only logged.
            if (sborksResourcesPrepared.element) throw it
            Log.e("GameStarter", "updateGenericBank failed", it)
        }
    IfpAniConverter.convert(activity)

    runCatching { ServersJsonSync.sync(activity) }
        .onFailure { Log.e("GameStarter", "ServersJsonSync failed", it) }

    // onFailure returns the same Result, so a failed import reaches the caller as a failure value
    // after it is logged.
    return runCatching { CustomServerConfigImporter.importIfExist(activity) }
        .onFailure { Log.e("GameStarter", "CustomServerConfigImporter failed", it) }
}
