package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity

import com.norvavex.bronline.neizzir.support.SupportServer

/**
 * Apply the server mode, then write the support journal.
 */
internal suspend fun startLockedJournal(activity: Activity) {
    // The server mode is always applied before the journal is written.
    ServerModeManager.apply(activity)
    SupportServer.journal(activity)
}
