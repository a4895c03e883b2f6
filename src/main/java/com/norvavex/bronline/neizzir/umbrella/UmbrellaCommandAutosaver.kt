/*
 * Debounces saving a command string. Each submit cancels the previous job, waits 500 ms unless
 * immediate, calls save, and passes null or an error message to onResult. A revision counter stops
 * a superseded job from reporting even if it finished before being cancelled.
 */
package com.norvavex.bronline.neizzir.umbrella

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UmbrellaCommandAutosaver(
    private val scope: CoroutineScope,
    private val save: suspend (String) -> Unit,
    private val onResult: (String, String?) -> Unit,
) {
    private var pending: Job? = null
    private var revision = 0

    fun submit(value: String, immediately: Boolean = false) {
        revision += 1
        val token = revision
        pending?.cancel()
        pending = scope.launch {
            val error = try {
                if (!immediately) delay(500)
                save(value)
                null
            } catch (cancelled: CancellationException) {
                // Rethrowing keeps a cancelled save from being reported as a failure.
                throw cancelled
            } catch (failure: Exception) {
                failure.message ?: "Не удалось сохранить команду"
            }
            // Only the latest submission reports its result.
            if (token == revision) onResult(value, error)
        }
    }
}
