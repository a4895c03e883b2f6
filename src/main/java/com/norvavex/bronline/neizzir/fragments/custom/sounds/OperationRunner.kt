/*
 * Runs a suspending block, reports failures through controller messages and always dismisses the
 * progress handle.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

class OperationRunner(
    private val block: suspend () -> Any?,
    private val controller: SoundCustomizationController,
    private val handle: LauncherDialogHelper.ProgressHandle
) {
    suspend operator fun invoke() {
        try {
            block()
        } catch (_: TimeoutCancellationException) {
            controller.message("Проверка заняла слишком долго. Выберите другой файл")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            controller.message(e.message ?: "Не удалось обработать звук")
        } finally {
            handle.dismiss()
            // Clears progress only if it still holds this handle, so a newer handle survives.
            if (controller.progress == handle) controller.progress = null
        }
    }
}
