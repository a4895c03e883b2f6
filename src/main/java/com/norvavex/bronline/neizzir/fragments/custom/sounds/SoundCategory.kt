/*
 * Defines two sound categories, each with a duration limit in milliseconds, target slot names and
 * allowed file extensions, plus a relative folder and a user-facing hint chosen by category.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

/** Категория звукового ассета: лимит длительности, слоты и допустимые форматы. */
enum class SoundCategory(val limitMs: Long, val slots: List<String>, val formats: Set<String>) {
    HIT(2_000L, listOf("sound_1", "sound_2", "sound_3"), setOf("mp3")),
    GUN(3_000L, listOf("sound_021", "sound_022"), setOf("mp3", "wav"));

    val relativeDir get() = if (this == HIT) "NEIZZIR" else "NEIZZIR/GENRL/Bank_006"
    val hint get() = if (this == HIT) "MP3 · до 2 сек · до 1 МиБ" else "MP3 / WAV · до 3 сек · до 1 МиБ"
}
