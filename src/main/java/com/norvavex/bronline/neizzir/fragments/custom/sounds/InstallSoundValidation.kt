/*
 * Validates a source file against a local sound's stored extension and category, returning the
 * resulting SoundInfo.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

import java.io.File

class InstallSoundValidation(
    private val source: File,
    private val item: LocalSound
) {
    suspend operator fun invoke(): SoundInfo {
        return AndroidSoundValidator.validate(source, item.info.extension, item.category)
    }
}
