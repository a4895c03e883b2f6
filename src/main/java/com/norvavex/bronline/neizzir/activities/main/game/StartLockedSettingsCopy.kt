package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity

import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository
import com.norvavex.bronline.neizzir.activities.main.util.copyFile
import com.norvavex.bronline.neizzir.activities.main.util.copyOriginalFile

import java.io.File

/**
 * Copy the settings file to external storage, back up the texture archive
 * and apply the game flags read from the internal settings.
 */
internal suspend fun startLockedSettingsCopy(
    settingsInternal: File,
    settingsExternal: File,
    gameFolder: File,
    settingsRepo: SettingsRepository,
    activity: Activity
) {
    fun copySets() = copyFile(settingsInternal, settingsExternal)

    fun copyArchive() {
        // Backs up the texture archive as a .tmb copy next to it in the game folder.
        copyOriginalFile(
            File(gameFolder, "NEIZZIR.astc.zip"),
            File(gameFolder, "NEIZZIR.astc.zip.tmb")
        )
    }

    fun readSettings(key: String) = settingsRepo.readKeyValue(settingsInternal, key)

    // All values are read before any manager applies its flag.
    fun applyFlags() {
        val kolokol = readSettings("iKolokol")
        val drift = readSettings("iDrift")
        val fpsUp = readSettings("iFpsUp")
        val stan = readSettings("iStan")
        val summer = readSettings("iSummer") == 1
        val delCarSnow = readSettings("iDelCarSnow") == 1
        SoundsManager.apply(activity, kolokol)
        DriftManager.apply(activity, drift)
        FpsUpManager.apply(activity, fpsUp)
        StanManager.apply(activity, stan)
        SummerManager.apply(activity, gameFolder.parentFile!!, summer, delCarSnow)
    }

    // Settings reach external storage before the archive backup, but the flags are still read from
    // the internal file.
    copySets()
    copyArchive()
    applyFlags()
}
