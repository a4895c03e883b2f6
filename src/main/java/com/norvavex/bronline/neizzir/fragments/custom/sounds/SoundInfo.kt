/*
 * Holds the format details that AndroidSoundValidator.validate returns for a sound file.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

data class SoundInfo(
    val extension: String,
    val durationMs: Long,
    val sampleRate: Int,
    val channels: Int
)
