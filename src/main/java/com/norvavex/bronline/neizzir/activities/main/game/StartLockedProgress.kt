package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.app.Dialog

/**
 * Show the launch progress dialog.
 */
internal suspend fun startLockedProgress(activity: Activity): Dialog =
    showProgress(activity)
