package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.util.Log

import com.norvavex.bronline.neizzir.fragments.weapon.WeaponJsonRepository

/**
 * Prepare the weapon data and presets for the launch.
 *
 * Failures are logged and never stop the launch.
 */
internal suspend fun startLockedWeaponPrep(activity: Activity): Result<Unit> {
    // Any Throwable from the repair or the sync, including Errors, becomes a failure result and
    // does not abort the launch.
    val weaponSyncResult = try {
        // Repair a legacy weapon.json before exporting it.
        val repair = WeaponJsonRepository.repairForLaunch(activity)
        if (repair.repaired) {
            Log.i("GameStarter", "Repaired legacy weapon.json; backup=${repair.localBackup}")
        }
        Result.success(WeaponFileSync.syncToExternalData(activity))
    } catch (e: Throwable) {
        Result.failure(e)
    }
    weaponSyncResult.exceptionOrNull()?.let { e ->
        Log.e("GameStarter", "Weapon preparation failed; continuing launch", e)
    }
    // A failed sync counts as not exported, so the archive cleanup below also runs after an
    // exception.
    val weaponExported = weaponSyncResult.getOrDefault(false)
    // Without an exported weapon.json, remove the custom weapon from the archive.
    if (!weaponExported) {
        val removedArchive = WeaponFileSync.removeCustomWeaponFromArchive(activity)
        Log.w("GameStarter", "Custom weapon.json unavailable; continuing launch, removedFromZip=$removedArchive")
    }

    // Copy the presets; errors are logged and the launch continues.
    val presetsResult = runCatching { PresetsCopier.copyAll(activity) }
    // runCatching also catches every Throwable, so a presets error is only logged.
    presetsResult.exceptionOrNull()?.let { e ->
        Log.e("GameStarter", "PresetsCopier failed; continuing launch", e)
    }
    // Only the presets result is returned; weapon failures show up in the log alone.
    return presetsResult
}
