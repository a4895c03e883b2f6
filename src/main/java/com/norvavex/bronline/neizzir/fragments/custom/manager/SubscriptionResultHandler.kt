/*
 * Routes a subscription-check result to one of three outcomes: an error toast, a download through
 * downloadAndPack, or the subscribe dialog with the link.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

/** Обработка результата проверки подписки. */
private class SubscriptionResultHandler(
    private val isOk: Boolean,
    private val manager: ModelsManager,
    private val message: String?,
    private val isSubscribed: Boolean,
    private val modelId: String,
    private val link: String,
) {
    fun invoke() = when {
        // isOk is tested first, so isSubscribed only matters on success, and a null message falls
        // back to generic text.
        !isOk -> manager.toast("Сервер: ${message ?: "ошибка проверки подписки"}")
        isSubscribed -> manager.downloadAndPack(modelId)
        else -> manager.showSubscribeDialog(modelId, link)
    }
}
