package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.content.Context
import com.norvavex.bronline.neizzir.activities.main.util.CustomResourceStore
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomIndex
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Modules of the content server: Custom/modules/<id>/ with info.json and <arch>/<lib>.so, where
 * NativeLibraryLoader picks them up. A module whose info.json version differs from the app's
 * versionName is not loaded there, so it is shown as incompatible here.
 */
class ModulesManager(private val context: Context, private val client: OkHttpClient) {
    enum class ModuleStatus { NOT_INSTALLED, INSTALLED_SAME, INSTALLED_OUTDATED, INCOMPATIBLE, UNKNOWN }

    private var latestFileList: List<String> = emptyList()
    private val modulesRoot get() = File(requireNotNull(context.getExternalFilesDir(null)?.parentFile), "Custom/modules")

    private fun get(path: String): ByteArray {
        val url = NetworkRuntime.router.urlFor(EndpointGroup.KOLSON, path)
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            return response.body!!.bytes()
        }
    }

    private fun version(json: ByteArray) = JSONObject(String(json, Charsets.UTF_8)).optString("version").trim()

    private fun appVersion() = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    fun fetchModuleList(logosDir: File, onResult: (List<String>) -> Unit) {
        NetworkRuntime.applicationScope.launch {
            val files = runCatching { RemoteCustomIndex.parseFiles(String(get("/api/modules"), Charsets.UTF_8)).map { it.path } }
                .getOrDefault(emptyList())
            latestFileList = files
            val ids = files.mapNotNull { path -> path.split('/').takeIf { it.size >= 3 && it[0] == "modules" }?.get(1) }.distinct()
            withContext(Dispatchers.Main) { onResult(ids) }
        }
    }

    fun getModuleStatus(moduleId: String, onResult: (ModuleStatus) -> Unit) {
        NetworkRuntime.applicationScope.launch {
            val status = runCatching {
                val remote = version(get("/api/fetch_file/modules/$moduleId/info.json"))
                val local = File(modulesRoot, "$moduleId/info.json").takeIf { it.isFile }?.let { version(it.readBytes()) }
                when {
                    !remote.equals(appVersion(), ignoreCase = true) -> ModuleStatus.INCOMPATIBLE
                    local == null -> ModuleStatus.NOT_INSTALLED
                    local == remote -> ModuleStatus.INSTALLED_SAME
                    else -> ModuleStatus.INSTALLED_OUTDATED
                }
            }.getOrDefault(ModuleStatus.UNKNOWN)
            withContext(Dispatchers.Main) { onResult(status) }
        }
    }

    fun downloadModule(moduleId: String, onDone: () -> Unit) {
        NetworkRuntime.applicationScope.launch {
            val prefix = "modules/$moduleId/"
            val target = CustomResourceStore.child(modulesRoot.parentFile!!, "modules/$moduleId")
            val staging = File(modulesRoot, ".$moduleId.part")
            val result = runCatching {
                val files = latestFileList.filter { it.startsWith(prefix) }
                    .ifEmpty { RemoteCustomIndex.parseFiles(String(get("/api/modules"), Charsets.UTF_8)).map { it.path }.filter { it.startsWith(prefix) } }
                check(files.any { it.endsWith(".so") }) { "В модуле нет библиотек" }
                staging.deleteRecursively()
                files.forEach { path ->
                    CustomResourceStore.child(staging, path.removePrefix(prefix)).apply { parentFile!!.mkdirs() }
                        .writeBytes(get("/api/fetch_file/$path"))
                }
                // The old copy is replaced only once every file has arrived.
                target.deleteRecursively()
                check(staging.renameTo(target)) { "Не удалось сохранить модуль" }
            }
            staging.deleteRecursively()
            withContext(Dispatchers.Main) {
                result.exceptionOrNull()?.let { toast("Не удалось скачать модуль: ${it.message}") } ?: toast("Модуль $moduleId установлен")
                onDone()
            }
        }
    }

    fun deleteModule(moduleId: String, onDone: () -> Unit) {
        NetworkRuntime.applicationScope.launch {
            val deleted = CustomResourceStore.child(modulesRoot.parentFile!!, "modules/$moduleId").deleteRecursively()
            withContext(Dispatchers.Main) {
                toast(if (deleted) "Модуль $moduleId удалён" else "Не удалось удалить модуль")
                onDone()
            }
        }
    }

    private fun toast(message: String) =
        com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast.show(context, message)
}
