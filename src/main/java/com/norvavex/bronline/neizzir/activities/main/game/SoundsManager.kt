/*
 * Copies bundled raw-resource sounds into the app's external files directory under NEIZZIR, but
 * only when iKolokol is 1.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.content.Context
import java.io.File
import java.io.FileOutputStream

public object SoundsManager {

    public fun apply(context: Context, iKolokol: Int) {
        if (iKolokol != 1) return

        // getExternalFilesDir can return null when external storage is unavailable, and then
        // nothing is copied.
        val extDir = context.getExternalFilesDir("NEIZZIR") ?: return
        val sounds = listOf("sound_1.mp3", "sound_2.mp3", "sound_3.mp3")
        for (name in sounds) {
            val dst = File(extDir, name)
            // Existing files are never overwritten, and a resource id of 0 (no matching raw
            // resource, e.g. "sound_1" from "sound_1.mp3") is silently skipped.
            if (!dst.exists()) {
                val resName = name.substringBeforeLast(".")
                val resId = context.resources.getIdentifier(resName, "raw", context.packageName)
                if (resId != 0) {
                    context.resources.openRawResource(resId).use { input ->
                        FileOutputStream(dst).use { output -> input.copyTo(output) }
                    }
                }
            }
        }
    }
}
