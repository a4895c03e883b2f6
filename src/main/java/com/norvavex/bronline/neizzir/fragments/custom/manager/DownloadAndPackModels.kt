/*
 * Downloads a model's files into the app cache concurrently, then packs them or deletes them,
 * reporting each step to the dialog through the manager's main-thread runner. Each path becomes
 * one async task gated by the shared download semaphore. Successful files collect in tempFiles,
 * and every finished task advances doneCounter. Packing starts only after all tasks are awaited.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.app.AlertDialog
import android.widget.ProgressBar
import android.widget.TextView
import com.norvavex.bronline.neizzir.network.DownloadSpec
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.withPermit

/**
 * Downloads each file under the shared download permit, then packs them;
 * if any download failed, the downloaded files are deleted instead.
 */
internal suspend fun CoroutineScope.downloadAndPackModels(
    manager: ModelsManager,
    modelId: String,
    toDownload: List<String>,
    tempFiles: MutableList<File>,
    doneCounter: AtomicInteger,
    dialog: AlertDialog,
    bar: ProgressBar,
    txt: TextView,
    titleView: TextView,
) {
    val results = toDownload.map { relativePath ->
        async {
            // The permit caps how many of these tasks download at once, and the rest wait here.
            NetworkRuntime.gameDownloadSemaphore.withPermit {
                val cacheFile = fileInside(manager.context.cacheDir, relativePath)

                // A path that escapes the cache directory yields null, which counts as a failed
                // download below.
                val result = if (cacheFile == null) {
                    null
                } else {
                    cacheFile.parentFile?.mkdirs()
                    NetworkRuntime.router.download(
                        group = EndpointGroup.KOLSON,
                        path = "/api/fetch_file/$relativePath",
                        spec = DownloadSpec(destination = cacheFile),
                    )
                }

                if (result is NetworkResult.Success) {
                    tempFiles.add(result.value)
                }

                // Failures are counted too, so progress reaches the full total either way.
                val count = doneCounter.incrementAndGet()
                manager.runOnMain(ProgressUpdate(dialog, bar, count, txt, toDownload))
                result is NetworkResult.Success
            }
        }
    }.awaitAll()

    if (results.all { it }) {
        manager.runOnMain(ShowPacking(dialog, titleView, txt))
        try {
            manager.packAll(modelId, tempFiles)
            manager.runOnMain(ShowPackDone(dialog, manager, modelId))
        } catch (e: Exception) {
            manager.runOnMain(ShowPackError(dialog, manager, e))
        }
    } else {
        // Only successful downloads were added to tempFiles, so this removes everything fetched
        // for this model.
        for (f in tempFiles) f.delete()
        manager.runOnMain(ShowDownloadFailed(dialog, manager, modelId))
    }
}

/** Resolves [relativePath] under [base], or returns null if it would leave [base]. */
private fun fileInside(base: File, relativePath: String): File? {
    val baseDir = base.canonicalFile
    val target = File(baseDir, relativePath).canonicalFile
    // Comparing canonical paths by their components rejects ".." escapes. With base /c, "../x"
    // resolves to /x and returns null, and a path that resolves to /c itself is rejected too.
    return if (target != baseDir && target.toPath().startsWith(baseDir.toPath())) {
        File(base, relativePath)
    } else {
        null
    }
}
