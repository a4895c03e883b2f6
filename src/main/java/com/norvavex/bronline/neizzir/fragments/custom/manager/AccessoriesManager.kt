/*
 * Drives the accessory pack flow. It fetches the pack id list, gates a download on the saved
 * launcher key and the pack's info request, lets the user pick an inventory target, then installs.
 * Network and install work runs on NetworkRuntime.applicationScope, and UI steps return to the
 * main thread through withContext(Dispatchers.Main) or runOnMain.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import androidx.appcompat.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.norvavex.bronline.neizzir.activities.main.util.CustomOperations
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.util.AccessoriesInventory
import com.norvavex.bronline.neizzir.fragments.custom.util.AccessoryInventoryItem
import com.norvavex.bronline.neizzir.fragments.custom.util.CustomCatalogRepository
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import com.norvavex.bronline.neizzir.network.CachePolicy
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType

/**
 * Accessory packs: the list, the gate (saved launcher key, then the subscription check of the
 * pack's channel from its info.json), the target picker from the inventory, and the install.
 */
class AccessoriesManager(val context: Context) {
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val main = Handler(Looper.getMainLooper())

    /**
     * On the main thread the block runs at once, before this returns. From any other thread it is
     * posted and runs later, so its order relative to the caller's next lines depends on the
     * calling thread.
     */
    internal fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    internal fun toast(message: String) = runOnMain { NeizzirToast.show(context, message) }

    fun fetchAccessoryList(logosDir: File, onResult: (List<String>) -> Unit) {
        NetworkRuntime.applicationScope.launch {
            // Any failure of the index request becomes an empty list, so the callback gets no ids
            // rather than an error.
            val files = runCatching { CustomCatalogRepository(context).fetchIndex("accessories").map { it.path } }
                .getOrDefault(emptyList())
            // "accessories/7/icon.png" gives "7". Paths with fewer than three parts, or with
            // another top folder, are dropped, and distinct keeps the order of first occurrence.
            val ids = files.mapNotNull { path -> path.split('/').takeIf { it.size >= 3 && it[0] == "accessories" }?.get(1) }.distinct()
            IndexResultDelivery(this@AccessoriesManager, onResult, ids)()
        }
    }

    fun checkSubscriptionAndMaybeShowPicker(packId: String) {
        val key = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("key", null)
        // Without a saved key nothing is requested; the user only gets a toast.
        if (key.isNullOrBlank()) {
            toast("Не найден ключ игры. Запустите игру, активируйте ключ и попробуйте снова.")
            return
        }
        NetworkRuntime.applicationScope.launch { requestAccessoryInfo(packId, AccessoryInfoCallback(this@AccessoriesManager, packId, key)) }
    }

    fun showTargetPickerAndDownload(packId: String) {
        NetworkRuntime.applicationScope.launch {
            val result = NetworkRuntime.router.getBytes(
                EndpointGroup.KOLSON,
                "/api/fetch_file/accessories/inventory.json",
                cachePolicy = CachePolicy.LastKnownGood("accessories-inventory"),
            )
            // A failed request and unparsable JSON both end as an empty inventory, which is
            // reported by one toast on the main thread.
            val inventory = (result as? NetworkResult.Success)?.value
                ?.let { runCatching { AccessoriesInventory.parse(String(it, Charsets.UTF_8)) }.getOrNull() }.orEmpty()
            withContext(Dispatchers.Main) {
                if (inventory.isEmpty()) { toast("Справочник аксессуаров недоступен"); return@withContext }
                // The selection handler is created before the dialog exists, so it reaches the
                // dialog through this holder, which is filled once showChoiceDialog returns.
                val dialog = Ref.ObjectRef<AlertDialog>()
                val select = AccessoryTargetSelected(dialog, this@AccessoriesManager, packId)
                dialog.element = LauncherDialogHelper.showChoiceDialog(
                    context,
                    "Куда установить аксессуар",
                    items = inventory.map { item -> LauncherDialogHelper.ChoiceItem(item.name, "ID ${item.id} · ${item.model}") { select(item) } },
                )
            }
        }
    }

    fun showSubscribeDialog(packId: String, link: String?) {
        // Keeps the last space-separated word of the trimmed text, so "Канал X" gives "X".
        // Anything that does not start with the channel prefix checked below is refused before any
        // dialog appears.
        val cleanLink = link.orEmpty().trim().split(" ").last()
        if (!cleanLink.startsWith("https://t.me/")) { toast("Некорректная ссылка на канал"); return }
        runOnMain {
            LauncherDialogHelper.showConfirmDialog(
                context,
                "Нужна подписка",
                "Чтобы скачать аксессуар #$packId, подпишитесь на канал автора с того же аккаунта, которым привязан ваш ключ.",
                confirmText = "Подписаться",
                onConfirm = SubscribeLinkOpener(cleanLink, this),
            )
        }
    }

    fun downloadAndPack(packId: String, target: AccessoryInventoryItem) {
        // The busy dialog is made and shown on the caller's thread before the coroutine starts,
        // and the same dialog object is handed to every later step.
        val progress = LauncherDialogHelper.createBusyDialog(context, "Установка аксессуара", "Аксессуар #$packId")
        progress.show()
        NetworkRuntime.applicationScope.launch {
            try {
                // The steps run in order: the main-thread progress step, the blocking install on
                // the scope's dispatcher, then the main-thread success step. Any Exception from
                // them goes to reportDownloadFailure with the same dialog.
                withContext(Dispatchers.Main) { PackingMessageAction(progress)() }
                CustomOperations.installBlocking(context, "accessories", packId, target.id.toString())
                withContext(Dispatchers.Main) { InstalledAction(this@AccessoriesManager, progress, target)() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { reportDownloadFailure(progress, this@AccessoriesManager, e) }
            }
        }
    }
}
