package com.norvavex.bronline.neizzir.fragments.hitbox

import android.content.Context
import java.io.File

/** Where the hitbox config keeps its preferences and the copy the game reads. */
internal object MemoryUtils {

    /** Subfolder of the external files dir that holds the game's copy of hitbox.json. */
    const val FILES_BL_SUBDIR = "NEIZZIR"

    fun getPrefsFileName(context: Context): String = "${context.packageName}_hitbox"

    fun getExternalFilesDir(context: Context): File =
        context.getExternalFilesDir(null) ?: File(context.filesDir, "external")
}
