package com.norvavex.bronline.neizzir.activities.main.game

import java.util.concurrent.CancellationException

suspend fun prepareServerFilesForLaunch(
    prepare: suspend () -> Boolean,
    install: suspend () -> Boolean,
    onFailure: (String, Exception?) -> Unit,
) {
    // Install still runs after prepare fails; each failure is reported with its phase name.
    listOf("prepare" to prepare, "install" to install).forEach { (phase, block) ->
        try {
            if (!block()) onFailure(phase, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onFailure(phase, e)
        }
    }
}
