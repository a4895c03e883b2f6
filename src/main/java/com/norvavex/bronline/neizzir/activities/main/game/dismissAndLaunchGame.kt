/*
 * Closes the progress dialog first, then calls openGameActivity with "play" and the given
 * nickname.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.app.Dialog

internal fun dismissAndLaunchGame(
    progress: Dialog,
    activity: Activity,
    nickname: String,
) {
    progress.dismiss()
    openGameActivity(activity, "play", nickname)
}
