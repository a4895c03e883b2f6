package com.norvavex.bronline.neizzir.activities.main.game

import com.norvavex.bronline.neizzir.activities.main.util.getFolderSize

import java.io.File

/**
 * Measure the size of the cache folder.
 */
internal suspend fun startLockedCacheSize(ext: File): Long =
    getFolderSize(ext)
