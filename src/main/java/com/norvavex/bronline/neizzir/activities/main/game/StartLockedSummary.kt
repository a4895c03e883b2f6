package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity

import com.norvavex.bronline.neizzir.activities.main.util.CacheCheckSummary
import com.norvavex.bronline.neizzir.activities.main.util.CacheValidator
import com.norvavex.bronline.neizzir.activities.main.util.NoesisCrosshairLayout

import java.io.File

/**
 * Register the prepared GUI archive with [NoesisCrosshairLayout] and check
 * the cache. A missing external files dir throws.
 */
internal suspend fun startLockedSummary(
    activity: Activity,
    validator: CacheValidator,
    gameFolder: File
): CacheCheckSummary {
    // requireNotNull throws when external storage is unavailable, so the cache check never runs
    // without the GUI archive registered.
    NoesisCrosshairLayout.registerPreparedArchive(
        File(requireNotNull(activity.getExternalFilesDir(null)), "gui.bpc"))
    return validator.checkCache(gameFolder, false)
}
