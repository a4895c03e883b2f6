/*
 * Sets the fps_new entry in the app's shared preferences XML to a fixed value, but only when the
 * flag is 1.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.content.Context
import java.io.File
import java.io.FileWriter

object FpsUnlocker {
    fun apply(context: Context, iUnlockFPS: Int) {
        if (iUnlockFPS != 1) return
        val prefsFile = File("/data/data/${context.packageName}/shared_prefs/preferences.xml")
        if (!prefsFile.exists()) return
        // Only the exact self-closing form with this spacing matches, so any other layout leaves
        // the file's text unchanged.
        val content = prefsFile.readText()
            .replace(Regex("<int name=\"fps_new\" value=\"[^\"]*\" />"), "<int name=\"fps_new\" value=\"1001\" />")
        FileWriter(prefsFile).use { it.write(content) }
    }
}
