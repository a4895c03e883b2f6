/*
 * Serves as the callback for a stage directory: it builds a CustomInstaller on the host context,
 * prepares the stage with the command, files and generated payload, and stores the result in the
 * shared change reference.
 */
package com.norvavex.bronline.neizzir

import android.content.Context
import com.norvavex.bronline.neizzir.activities.main.util.CustomInstaller
import com.norvavex.bronline.neizzir.activities.main.util.CustomLayers
import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ResourceStageInstaller(
    private val change: Ref.ObjectRef<JSONObject>,
    private val host: Context,
    private val command: JSONObject,
    private val files: List<File>,
    private val generated: CustomLayers.Payload?
) : (File) -> Unit {
    override fun invoke(stage: File) {
        change.element = CustomInstaller(host).prepare(stage, command, files, generated)
    }
}
