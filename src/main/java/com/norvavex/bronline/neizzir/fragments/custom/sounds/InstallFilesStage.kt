/*
 * Turns a map of slot names to sound files into install entries in a staging folder. For each slot
 * it builds a JSON description and a one-file payload and hands both to CustomInstaller.prepare.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

import com.norvavex.bronline.neizzir.activities.main.util.CustomInstaller
import com.norvavex.bronline.neizzir.activities.main.util.CustomLayers
import java.io.File
import org.json.JSONObject

class InstallFilesStage(
    private val files: Map<String, File>,
    private val value: SoundCategory,
    private val controller: SoundCustomizationController
) : (File) -> Unit {
    override fun invoke(stage: File) {
        files.forEach { (slot, file) ->
            val category = if (value == SoundCategory.HIT) "sounds" else "genrl"
            val extension = if (value == SoundCategory.HIT) "mp3" else file.extension.lowercase()
            // The slot must be "sound_" followed by digits, or toInt throws.
            CustomInstaller(controller.context).prepare(
                stage,
                JSONObject()
                    .put("category", category)
                    .put("id", "local")
                    .put("action", "apply")
                    // Target is the numeric part of the slot name, e.g. "sound_012" -> "12"
                    .put("target", slot.removePrefix("sound_").toInt().toString())
                    .put("parameters", JSONObject().put("slot", slot)),
                emptyList(),
                CustomLayers.Payload(
                    files = mapOf("${value.relativeDir}/$slot.$extension" to file)
                )
            )
        }
    }
}
