/*
 * Wraps one model id and, when invoked, hands it to manager.downloadAndPack to start downloading
 * and packing.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

/** Запуск загрузки и упаковки модели. */
private class DownloadAfterSubscriptionCheck(
    private val manager: ModelsManager,
    private val modelId: String,
) {
    fun invoke() = manager.downloadAndPack(modelId)
}
