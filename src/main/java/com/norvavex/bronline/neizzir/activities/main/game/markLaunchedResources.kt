/*
 * Passes the activity to SborksResourcesForLaunch.markLaunched to mark resources as launched.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity

import com.norvavex.bronline.neizzir.activities.main.util.SborksResourcesForLaunch

internal fun markLaunchedResources(activity: Activity) {
    SborksResourcesForLaunch.markLaunched(activity)
}
