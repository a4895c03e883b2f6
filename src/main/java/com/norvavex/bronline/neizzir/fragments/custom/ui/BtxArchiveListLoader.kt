/*
 * Scans for archives on the IO dispatcher, hands the result to the adapter, then fills the
 * controller's empty-state and summary views. After withContext returns, the view updates run in
 * the caller's coroutine context.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.view.View
import com.norvavex.bronline.neizzir.fragments.custom.adapters.BpcArchiveAdapter
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadBtxArchiveList(
    adapter: BpcArchiveAdapter,
    controller: BtxArchiveToolController,
    repo: BpcArchiveRepository,
) {
    val items = withContext(Dispatchers.IO) { repo.scanArchives() }
    adapter.replaceData(items)

    // The empty text is set every time, but the view is shown only when the scan found nothing.
    controller.btxToolEmptyView?.text = "No .bpc archives found in textures"
    controller.btxToolEmptyView?.visibility = if (items.isEmpty()) {
        View.VISIBLE
    } else {
        View.GONE
    }

    val supportedCount = items.count { it.supported }
    controller.btxToolMetaView?.text = buildString {
        append("textures archives: ")
        append(items.size)
        append(", supported: ")
        append(supportedCount)
        append(" • export: ")
        // Falls back to "files/BTX" when no converter is attached.
        append(controller.btxConverter?.getOutputTargetSummary() ?: "files/BTX")
    }
}
