/*
 * Picks one file per category slot from a folder. The file's name must match the slot ignoring
 * case and its extension must be an allowed format, with mp3 preferred and then name order.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

import java.io.File

class RemoteSoundFiles(
    private val value: SoundCategory,
    private val folder: File
) {
    /**
     * A slot with no matching file is absent from the result. When listFiles returns null, every
     * slot is absent.
     */
    suspend operator fun invoke(): Map<String, File> =
        value.slots.mapNotNull { slot ->
            folder.listFiles()
                ?.filter {
                    it.isFile &&
                        it.nameWithoutExtension.equals(slot, true) &&
                        it.extension.lowercase() in value.formats
                }
                ?.sortedWith(ThenByNameComparator(Mp3FirstComparator()))
                ?.firstOrNull()
                ?.let { slot to it }
        }.toMap()
}
