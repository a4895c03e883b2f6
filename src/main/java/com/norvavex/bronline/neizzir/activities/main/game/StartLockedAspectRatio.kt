package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity

import com.norvavex.bronline.neizzir.activities.main.util.fixAspectRatioIfNeeded

/** Runs the aspect-ratio fix if needed and returns its result. */
internal fun startLockedAspectRatio(activity: Activity): Boolean {
    // There is no error handling here, so any exception reaches the caller.
    return fixAspectRatioIfNeeded(activity)
}
