/*
 * Awaits block and clears the status bar on success unless silent; on failure it calls onFailure
 * and shows an error whose retry reruns the same block through runTask.
 */
package com.norvavex.bronline.neizzir.shop

import java.util.concurrent.CancellationException

/** Тело корутины runTask: выполняет блок, при ошибке вызывает onFailure и показывает ошибку с повтором. */
internal suspend fun NeizzirShopDialog.runTaskBody(
    message: String, silent: Boolean, onFailure: () -> Unit, block: suspend () -> Unit
) {
    try {
        block()
        if (!silent) statusBar.removeAllViews()
    } catch (throwable: CancellationException) {
        // Cancellation is rethrown, so it skips onFailure and the error display.
        throw throwable
    } catch (exception: Exception) {
        onFailure()
        if (!silent) showError(
            (exception as? ShopHttpException)?.message?.take(220)
                ?: "Не удалось загрузить данные. Попробуйте ещё раз.",
            RunTaskRetryAction(this, message, onFailure, block)
        )
    } finally {
        // Cleared on every outcome, cancellation included.
        busy = false
    }
}
