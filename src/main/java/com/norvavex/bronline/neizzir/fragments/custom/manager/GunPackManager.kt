/*
 * Lists gun packs from the content index and installs one by id. fetchPackList also keeps the raw
 * path list, exposed by getLatestFileList, in the same shape that downloadAndPack checks.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.content.Context
import com.norvavex.bronline.neizzir.activities.main.util.CustomOperations
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.util.CustomCatalogRepository
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.norvavex.bronline.neizzir.network.NetworkRuntime

/** Gun packs of the content server ("gunpuck"): the list of pack ids and their install. */
class GunPackManager(private val context: Context) {
    /**
     * Empty until a fetch completes. Every fetch replaces it, and a failed index request leaves an
     * empty list.
     */
    private var latestFileList: List<String> = emptyList()

    fun getLatestFileList(): List<String> = latestFileList

    fun fetchPackList(logosDir: File, onResult: (List<String>) -> Unit) {
        NetworkRuntime.applicationScope.launch {
            val files = runCatching { CustomCatalogRepository(context).fetchIndex("gunpuck").map { it.path } }
                .getOrDefault(emptyList())
            latestFileList = files
            // "gunpuck/12/a.btx" gives "12".
            val ids = files.mapNotNull { path -> path.split('/').takeIf { it.size >= 3 && it[0] == "gunpuck" }?.get(1) }.distinct()
            withContext(Dispatchers.Main) { onResult(ids) }
        }
    }

    fun downloadAndPack(key: String, files: List<String>) {
        val allowed = setOf("mod", "cls", "btx")
        // At least one listed file must sit under gunpuck/<key>/ with a .mod, .cls or .btx
        // extension in any letter case, for example "gunpuck/12/A.BTX". Otherwise only a toast is
        // shown and no install starts.
        if (files.none { it.startsWith("gunpuck/$key/") && it.substringAfterLast('.', "").lowercase(Locale.ROOT) in allowed }) {
            NeizzirToast.show(context, "Нет подходящих файлов (.mod/.cls/.btx) для GunPack $key")
            return
        }
        val progress = LauncherDialogHelper.createBusyDialog(context, "Установка GunPack", "GunPack #$key")
        progress.show()
        NetworkRuntime.applicationScope.launch {
            // The failure is captured rather than thrown, so the busy dialog is always dismissed
            // before the result toast.
            val failure = runCatching { CustomOperations.installBlocking(context, "gunpuck", key) }.exceptionOrNull()
            withContext(Dispatchers.Main) {
                progress.dismiss()
                if (failure == null) NeizzirToast.show(context, "✓ GunPack установлен")
                else NeizzirToast.showError(context, "Ошибка: ${failure.message}")
            }
        }
    }
}
