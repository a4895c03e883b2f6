package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity

import com.norvavex.bronline.neizzir.activities.main.updates.LauncherUpdateCheck
import com.norvavex.bronline.neizzir.activities.main.updates.LauncherUpdateChecker

/**
 * Check for a launcher update.
 */
internal suspend fun startLockedUpdateCheck(activity: Activity): LauncherUpdateCheck? =
    (LauncherUpdateChecker.fetchUpdateCheck(activity))
