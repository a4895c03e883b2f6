package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity

import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository

import java.io.File

/** Applies the FPS unlock setting read from the internal settings file. */
internal fun startLockedFpsUnlock(
    activity: Activity,
    settingsRepo: SettingsRepository,
    settingsInternal: File
) {
    // The value for key iUnlockFPS is passed through unchanged, with no parsing or default applied
    // here.
    FpsUnlocker.apply(
        activity,
        settingsRepo.readKeyValue(settingsInternal, "iUnlockFPS"))
}
