/*
 * A callback that reports a failed subscription check with a fixed toast.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

/** Проверка подписки не удалась. */
private class SubscriptionCheckFailed(
    private val manager: ModelsManager,
) {
    fun invoke() = manager.toast("Проверка подписки не удалась")
}
