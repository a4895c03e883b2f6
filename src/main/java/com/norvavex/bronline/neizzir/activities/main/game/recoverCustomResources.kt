/*
 * Runs CustomResources.recover without letting a failure escape to the caller.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.util.Log

import com.norvavex.bronline.neizzir.activities.main.util.CustomResources

internal fun recoverCustomResources(activity: Activity) {
    try {
        CustomResources.recover(activity)
    } catch (e: Throwable) {
        // Any Throwable, errors included, is only logged, so the caller keeps going.
        Log.e("GameStarter", "Custom rollback pending for next launch", e)
    }
}
