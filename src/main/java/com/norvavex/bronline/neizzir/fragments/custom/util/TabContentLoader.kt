package com.norvavex.bronline.neizzir.fragments.custom.util

import android.content.Context
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.network.EndpointRouter
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Loads a Custom tab's content from the content server through [CustomCatalogRepository]:
 * the category index, a whole folder (TCP, sky) or one item's files into Custom/<path>/<id>.
 * Callbacks run on the main thread; a failure shows its message and ends the spinner.
 */
class TabContentLoader(private val holder: ProgressHolder, private val router: EndpointRouter) {
    interface ProgressHolder {
        fun showProgress(show: Boolean)

        /** Downloads go under this context's Custom folder (a Fragment already has it). */
        fun getContext(): Context?
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun cancel() = scope.coroutineContext.cancelChildren()

    fun fetchIndex(path: String, onLoaded: (List<RemoteCustomFile>) -> Unit) = load {
        val files = repository().fetchIndex(path)
        holder.showProgress(false)
        onLoaded(files)
    }

    fun downloadFolder(path: String, folder: File, onDone: () -> Unit) = load {
        val repository = repository()
        repository.downloadFiles(path, repository.fetchIndex(path), folder)
        onDone()
    }

    fun downloadItem(item: RemoteCustomItem, onProgress: (Int, Int) -> Unit, onDone: (Boolean) -> Unit) {
        scope.launch {
            val success = try {
                // The repository counts in hundredths of a file; the dialog counts files.
                repository().downloadItem(item) { done, total -> scope.launch { onProgress(done / 100, total / 100) } }
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                NeizzirToast.showError(holder.getContext(), e.message ?: "Не удалось скачать файлы")
                false
            }
            onDone(success)
        }.invokeOnCompletion { if (it is CancellationException) onDone(false) }
    }

    private fun repository() = CustomCatalogRepository(requireNotNull(holder.getContext()), router)

    private fun load(block: suspend () -> Unit) {
        scope.launch {
            holder.showProgress(true)
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                holder.showProgress(false)
                NeizzirToast.showError(holder.getContext(), e.message ?: "Не удалось загрузить каталог")
            }
        }
    }
}
