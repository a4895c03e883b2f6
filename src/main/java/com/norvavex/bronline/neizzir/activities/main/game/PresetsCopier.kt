/*
 * Copies custom timecycle preset files from Custom/tcp/timecyclePresets, next to the app's
 * external files folder, into data/timecyclePresets, overwriting any existing copies.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.content.Context
import java.io.File

/**
 * Копирует пользовательские timecyclePresets (номер 4 и выше) в каталог данных.
 */
object PresetsCopier {

    /**
     * Matches numbers 4 to 9 or any multi-digit number without a leading zero:
     * timecyclePreset12.json matches, timecyclePreset3.json and timecyclePreset04.json do not.
     */
    private val CUSTOM_RE = Regex("timecyclePreset([4-9]|[1-9]\\d+)\\.json")

    fun copyAll(ctx: Context) {
        val src = File(ctx.getExternalFilesDir(null)?.parent, "Custom/tcp/timecyclePresets")
        val dst = File(ctx.getExternalFilesDir("data"), "timecyclePresets")
        if (!src.exists() || !src.isDirectory) return
        dst.mkdirs()
        val files = src.listFiles {
                f -> f.isFile && CUSTOM_RE.matches(f.name)
        } ?: return
        for (f in files) {
            // Each copy failure is swallowed so one bad file does not stop the others.
            runCatching { f.copyTo(File(dst, f.name), true) }
        }
    }
}
