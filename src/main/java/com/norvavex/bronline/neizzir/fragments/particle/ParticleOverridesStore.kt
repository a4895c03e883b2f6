/*
 * Stores ParticleOverrides in one UTF-8 text file. Reading goes through decode and writing goes
 * through encode.
 */
package com.norvavex.bronline.neizzir.fragments.particle

import java.io.File
import kotlin.text.Charsets

class ParticleOverridesStore(private val file: File) {

    /** Пустая структура, когда файла нет или он не читается. */
    fun load(): ParticleOverrides =
        runCatching { ParticleOverrides.decode(file.readText(Charsets.UTF_8)) }.getOrElse { ParticleOverrides() }

    /** Пустые правки файл удаляют. */
    fun save(overrides: ParticleOverrides) {
        writeOrDelete(file, overrides.takeIf { !it.isEmpty }?.encode())
    }

    companion object {
        /**
         * The store is built over a fixed relative path inside the given files directory, under a
         * NEIZZIR subfolder.
         */
        fun inFilesDir(filesDir: File): ParticleOverridesStore =
            ParticleOverridesStore(File(filesDir, "NEIZZIR/particle_overrides.txt"))
    }
}
