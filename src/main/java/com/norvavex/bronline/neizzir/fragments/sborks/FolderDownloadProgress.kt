/*
 * Acts as a progress callback for one folder download. Each call adds a chunk to the fragment's
 * running downloadedSize and derives a percent and megabyte text from it. It then posts both on
 * the given scope to the adapter row and to the download dialog.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.launch

class FolderDownloadProgress(
    private val fragment: NeizzirSborksFragment,
    private val mainScope: LifecycleCoroutineScope,
    private val folderName: String
) : (Int) -> Unit {

    override fun invoke(chunk: Int) {
        fragment.downloadedSize += chunk
        // Percent uses the fragment's totalSize and is clamped to 0..100. For example, 3,500,000
        // of 7,000,000 gives 50.
        val percent = ((fragment.downloadedSize * 100) / fragment.totalSize).toInt().coerceIn(0, 100)
        val downloadedMB = fragment.downloadedSize / (1024 * 1024)
        val totalMB = fragment.totalSize / (1024 * 1024)
        val sizeInfo = "Загружено: $downloadedMB / $totalMB МБ"

        mainScope.launch {
            fragment.adapter.updateDownloadState(folderName, true, percent, sizeInfo)

            // диалог загрузки может быть ещё не создан
            val downloadUi = try {
                fragment.downloadUi
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            downloadUi?.let { ui ->
                if (ui.dialog.isShowing) {
                    ui.progressBar.progress = percent
                    ui.textView.text = "$percent%"
                }
            }
        }
    }
}
