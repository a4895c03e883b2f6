/*
 * Maps a layer name to stage/.layers/<layer>/models/<name>; for example, layer a gives
 * .layers/a/models/<name>.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File

internal class PrepareOldModelFile(
	private val stage: File, private val name: String
) : (String) -> File {
	override fun invoke(it: String): File = File(stage, ".layers/$it/models/$name")
}
