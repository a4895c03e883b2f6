/*
 * Installs the given text as the edited sky payload, mapped to data/timecyc.json. The text is
 * first staged in a cache file, which CustomResources.installPayload receives.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.content.Context
import com.norvavex.bronline.neizzir.activities.main.util.CustomLayers
import com.norvavex.bronline.neizzir.activities.main.util.CustomResources
import java.io.File
import java.util.UUID

internal class WriteOutputAction(private val text: String) : (Context) -> Unit {
    override fun invoke(context: Context) {
        // The random UUID gives each call its own file name, so two writes never share a staging
        // file.
        val temporary = File(context.cacheDir, "sky-output-${UUID.randomUUID()}")
        val resolvedText = text
        temporary.writeText(resolvedText)
        try {
            CustomResources.installPayload(
                context,
                "sky",
                "edited",
                CustomLayers.Payload(
                    files = mapOf("data/timecyc.json" to temporary)
                )
            )
        } finally {
            // Runs in finally, so the staged file is deleted whether the install succeeds or
            // throws.
            temporary.delete()
        }
    }
}
