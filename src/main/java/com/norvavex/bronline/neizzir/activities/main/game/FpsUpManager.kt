/*
 * Installs or removes an fps texture archive in the NEIZZIR external folder and keeps the TEXDB
 * lines in texdb.dat in step with it. A flag of 1 copies the same raw resource to both archive
 * names, seeds texdb.dat from a bundled copy when it is absent, and then adds the fpsup line. Any
 * other value deletes both archives and strips that line. Both paths end with the NEIZZIR line
 * first in the file.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.content.Context
import com.norvavex.bronline.R
import java.io.File
import java.io.FileOutputStream

object FpsUpManager {
    fun apply(context: Context, iFpsUp: Int) {
        val neizzir = context.getExternalFilesDir("NEIZZIR")!!
        val texdb   = File(context.getExternalFilesDir("data"), "texdb.dat")

        val fpsZip = File(neizzir, "fpsup.astc.zip")
        val fpsTmb = File(neizzir, "fpsup.astc.zip.tmb")

        if (iFpsUp == 1) {
            neizzir.mkdirs()
            context.resources.openRawResource(R.raw.fpsup).use {
                it.copyTo(FileOutputStream(fpsZip))
            }
            context.resources.openRawResource(R.raw.fpsup).use {
                it.copyTo(FileOutputStream(fpsTmb))
            }
            if (!texdb.exists()) {
                context.resources.openRawResource(R.raw.texdb).use {
                    it.copyTo(FileOutputStream(texdb))
                }
            }
            updateTexDb(texdb, true)
        } else {
            if (fpsZip.exists()) fpsZip.delete()
            if (fpsTmb.exists()) fpsTmb.delete()
            // The disable path never creates texdb.dat, so a missing file stays missing.
            if (texdb.exists()) updateTexDb(texdb, false)
        }
    }

    // Keeps the prioritized entry on the first line and inserts the extra entries right after it.
    private fun updateTexDb(file: File, add: Boolean) {
        val lines = if (file.exists()) file.readLines().toMutableList() else mutableListOf()
        val prioritized = "TEXDB NEIZZIR/NEIZZIR"
        val addLines    = if (add) listOf("TEXDB NEIZZIR/fpsup", prioritized) else listOf(prioritized)
        val delLines    = if (add) emptyList() else listOf("TEXDB NEIZZIR/fpsup")
        delLines.forEach { del -> lines.removeAll { it == del } }
        lines.removeAll { it == prioritized }
        lines.add(0, prioritized)
        // With add true, fpsup goes in at index 1, giving NEIZZIR, fpsup, then the rest. A second
        // run finds fpsup already present and inserts nothing.
        addLines.filter { it != prioritized }.reversed().forEach { add ->
            if (!lines.contains(add)) lines.add(1, add)
        }
        file.writeText(lines.joinToString("\n"))
    }
}
