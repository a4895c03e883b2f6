/*
 * Finds native .so modules for the architecture of the running process and loads them. It looks in
 * two places: the arch subfolder of a fixed Modules folder on shared storage, and the arch
 * subfolder of each module under the app's Custom/modules. Folders that fail the info.json version
 * check are dropped, and each library is copied into internal storage under a folder named by its
 * SHA-256, then passed to System.load. load is the entry point and runs on the IO dispatcher;
 * detectArch, getAppVersion and isModuleCompatible feed it, toast reports results on the main
 * thread, and loadedNames makes repeated calls skip libraries already loaded in this process.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.norvavex.bronline.neizzir.KolsonLibrary
import com.norvavex.bronline.neizzir.umbrella.UmbrellaManager
import com.norvavex.bronline.neizzir.umbrella.UmbrellaPolicy
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object NativeLibraryLoader {

    private const val TAG = "LibNeizzir"
    /**
     * Lower-cased file names of libraries that loaded successfully; it is never cleared, so a
     * later .so with the same name from another folder is skipped even if its bytes differ.
     */
    private val loadedNames = mutableSetOf<String>()

    // Найти папку arm32/arm64 на рантайме
    private fun detectArch(context: Context): String {
        return try {
            // Разрядность процесса через Process.is64Bit
            val is64 = try {
                // Process.is64Bit is reached through reflection; a null or non-Boolean result
                // counts as 32-bit, and only a thrown exception switches to the ABI-list test.
                val clazz = android.os.Process::class.java
                val m = clazz.getMethod("is64Bit")
                (m.invoke(null) as? Boolean) ?: false
            } catch (e: Exception) {
                // Fallback по списку 64-битных ABI
                Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()
            }

            val abi = if (is64) {
                Build.SUPPORTED_64_BIT_ABIS.firstOrNull()
                    ?: Build.SUPPORTED_ABIS.firstOrNull()
                    .orEmpty()
            } else {
                Build.SUPPORTED_32_BIT_ABIS.firstOrNull()
                    ?: Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
            }

            when {
                // The folder name depends only on is64: "arm64" for a 64-bit process and "arm32"
                // otherwise, whatever abi holds; any exception also yields "arm32".
                is64 -> "arm64"
                abi.contains("arm", true) -> "arm32"
                else -> "arm32" // дефолт
            }
        } catch (e: Exception) {
            Log.w(TAG, "detectArch fallback due to error", e)
            "arm32"
        }
    }

    /**
     * Yields versionName, or "" when it is null or the lookup throws; isModuleCompatible treats ""
     * as "cannot compare" and allows the module.
     */
    private fun getAppVersion(context: Context): String {
        return try {
            val pm = context.packageManager
            val packageName = context.packageName
            val pkgInfo = pm.getPackageInfo(packageName, 0)
            pkgInfo.versionName ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "Не удалось получить версию приложения", e)
            ""
        }
    }
    /**
     * The module root is the parent of the arch folder, and that root holds info.json. For the
     * shared folder the root is the Modules folder itself, so isFromNeizzir is true and every rule
     * is lenient. For Custom/modules the rules are strict: with module version "1.2" and app
     * version "1.3", a Custom module is refused with a toast, while a shared-folder module is
     * allowed with a warning.
     */
    private fun isModuleCompatible(context: Context, archDir: File): Boolean {
        val moduleRoot = archDir.parentFile ?: return false
        val isFromNeizzir = moduleRoot.absolutePath.startsWith("/storage/emulated/0/1NEIZZIR/Modules")
        val infoFile = File(moduleRoot, "info.json")
        
        if (!infoFile.exists()) {
            if (isFromNeizzir) {
                Log.i(TAG, "Модуль ${moduleRoot.name} из 1NEIZZIR: отсутствует info.json — разрешаем загрузку")
                return true
            }
            Log.w(TAG, "Модуль ${moduleRoot.name} пропущен: отсутствует info.json (требуется для Custom/modules)")
            return false
        }
        
        return try {
            val text = infoFile.readText()
            val infoJson = try {
                JSONObject(text)
            } catch (e: Exception) {
                Log.e(TAG, "Невалидный info.json для ${moduleRoot.name}", e)
                // This return leaves isModuleCompatible itself, not just the inner try: invalid
                // JSON allows only shared-folder modules.
                return isFromNeizzir
            }
            val moduleVersion = infoJson.optString("version", "").trim()
            val appVersion = getAppVersion(context)
            
            val result: Boolean
            // The branch order matters. A missing module version is checked first, so the
            // empty-app-version branch is reached only when the module declares a version. The
            // match is exact apart from case, so "1.2" and "1.2.0" do not match.
            when {
                moduleVersion.isEmpty() -> {
                    if (isFromNeizzir) {
                        Log.i(TAG, "Модуль ${moduleRoot.name} из 1NEIZZIR: version не указана в info.json — разрешаем загрузку")
                        result = true
                    } else {
                        Log.w(TAG, "Модуль ${moduleRoot.name} пропущен: version не указана в info.json")
                        result = false
                    }
                }
                
                appVersion.isEmpty() -> {
                    // Не смогли получить версию приложения, но модуль есть — разрешаем
                    result = true
                }
                
                moduleVersion.equals(appVersion, ignoreCase = true) -> {
                    result = true
                }
                
                isFromNeizzir -> {
                    // Модуль из 1NEIZZIR с несовпадающей версией — разрешаем с информацией
                    Log.w(TAG, "Модуль ${moduleRoot.name} (1NEIZZIR) версия $moduleVersion != версии приложения $appVersion — разрешаем загрузку, но логируем")
                    result = true
                }
                
                else -> {
                    // Модуль из Custom/modules с несовпадающей версией — запрещаем
                    Log.w(TAG, "Модуль ${moduleRoot.name} версия $moduleVersion != версии приложения $appVersion — пропускаем загрузку (Custom/modules)")
                    toast(context, "Модуль ${moduleRoot.name} не загружен: версия $moduleVersion, требуется $appVersion. Обновите модуль во вкладке Custom.")
                    result = false
                }
            }
            result
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка чтения или парсинга info.json для ${moduleRoot.name}", e)
            // Для модулей из 1NEIZZIR при ошибке чтения — разрешаем
            isFromNeizzir
        }
    }

    // Копируем все *.so из папок модулей для текущей arch и грузим
    suspend fun load(context: Context, excludeUmbrella: Boolean = UmbrellaManager.enabled(context)) = withContext(Dispatchers.IO) {
        val arch = detectArch(context)
        val appVersion = getAppVersion(context)
        Log.d(TAG, "Загрузка модулей для arch=$arch, appVersion=$appVersion")
        // The parent of the external files dir is the app's external data folder; when
        // getExternalFilesDir returns null, Custom/modules is not scanned at all.
        val appRoot = context.getExternalFilesDir(null)?.parent?.let { File(it) }
        val candidates = mutableListOf<File>()

        // Основной источник модулей из корневой папки 1NEIZZIR
        try {
            val neizzirRoot = File("/storage/emulated/0/1NEIZZIR/Modules")
            if (neizzirRoot.exists() && neizzirRoot.isDirectory) {
                // Первая директория — папка, соответствующая текущей системной архитектуре (например, arm32)
                val archDir = File(neizzirRoot, arch)
                if (archDir.exists() && archDir.isDirectory) {
                    candidates.add(archDir)
                } else {
                    Log.i(TAG, "Папка для текущей arch не найдена в 1NEIZZIR: ${archDir.absolutePath}")
                }

                // Дополнительно логируем все прочие поддиректории архитектур, но не загружаем их
                neizzirRoot.listFiles { f -> f.isDirectory }
                    ?.filter { !it.name.equals(arch, ignoreCase = true) }
                    ?.forEach { other ->
                        Log.w(TAG, "Пропускаем папку для другой арх: ${other.absolutePath} (текущая: $arch)")
                    }
            } else {
                // Если root не существует — предпочтительно проверить arch-папку внутри него (если создана)
                val fallback = File("/storage/emulated/0/1NEIZZIR/Modules/" + arch)
                // This path is added even though its parent is missing; the exists check in the
                // filter below drops it.
                candidates.add(fallback)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка при сканировании /storage/emulated/0/1NEIZZIR/Modules", e)
        }

        // Дополнительно проверяем модули в Custom/modules, но фильтруем по arch и совместимости версии
        appRoot?.let { root ->
            try {
                val modulesRoot = File(root, "Custom/modules")
                if (modulesRoot.exists() && modulesRoot.isDirectory) {
                    modulesRoot.listFiles { f -> f.isDirectory }?.forEach { moduleDir ->
                        val archDir = File(moduleDir, arch)
                        if (archDir.exists() && archDir.isDirectory) {
                            candidates.add(archDir)
                        } else {
                            // Логируем если встречаем папки для другой архитектуры
                            moduleDir.listFiles { f -> f.isDirectory }?.forEach { d ->
                                if (!d.name.equals(arch, ignoreCase = true)) {
                                    Log.w(TAG, "Module ${moduleDir.name} содержит папку для другой арх: ${d.name} — пропускаем для текущего процесса ($arch)")
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка при сканировании Custom/modules", e)
            }
        }

        // Duplicate paths are removed and each folder is checked for compatibility separately.
        // Order is kept: the shared folder comes first, then Custom modules in listFiles order,
        // which sets the load order.
        val roots = candidates.distinctBy { it.absolutePath }
            .filter { it.exists() && it.isDirectory && isModuleCompatible(context, it) }
        if (roots.isEmpty()) {
            Log.w(TAG, "Папки с модулями для $arch не найдены или несовместимы: $candidates")
            return@withContext
        }

        // Only .so files directly inside each arch folder are taken; subfolders are not searched.
        val soFiles = roots.flatMap { dir ->
            dir.listFiles { f -> f.isFile && f.extension.equals("so", ignoreCase = true) }?.toList().orEmpty()
        }
        if (soFiles.isEmpty()) {
            Log.w(TAG, "В $roots нет .so файлов для $arch")
            return@withContext
        }

        // Куда переносим
        val dstRoot = File(context.filesDir, "Modules/$arch")
        // mkdirs returns false when the folder already exists, so the exists check separates
        // "already there" from a real failure.
        if (!dstRoot.mkdirs() && !dstRoot.exists()) {
            Log.e(TAG, "Не удалось создать $dstRoot")
            return@withContext
        }

        for (src in soFiles) {
            val isUmbrella = src.name.equals("libumbrella.so", ignoreCase = true)
            val nameLower = src.name.lowercase()
            // The name check comes before the umbrella checks, so an already loaded libumbrella.so
            // is skipped before UmbrellaManager is consulted.
            if (loadedNames.contains(nameLower)) { // уже загружена с прошлого раза — пропускаем
                continue
            }
            if (isUmbrella) {
                if (excludeUmbrella) continue
                if (UmbrellaManager.isLoaded) continue
            }
            try {
                if (isUmbrella) {
                    // The pending umbrella command is applied before the library is copied or
                    // loaded.
                    UmbrellaManager.applyPendingCommand(context)
                }

                val libHash = UmbrellaPolicy.sha256(src)
                // The destination is content-addressed. Identical bytes reuse one hash folder, and
                // two builds with the same file name land in different folders.
                val hashDir = File(dstRoot, libHash).apply { mkdirs() }
                val dst = File(hashDir, src.name)
                // The temp file is created in the target folder, so renameTo moves it within one
                // file system.
                val stagedFile = File.createTempFile("module-", ".tmp", hashDir)
                try {
                    src.inputStream().use { input ->
                        FileOutputStream(stagedFile).use { output ->
                            makeReadOnly(stagedFile)
                            input.copyTo(output)
                        }
                    }
                    // Hashing again compares the copy with the hash computed before copying; a
                    // mismatch aborts this library only.
                    if (UmbrellaPolicy.sha256(stagedFile) != libHash) throw IllegalStateException("Модуль изменился при копировании")
                    if (!stagedFile.renameTo(dst)) throw IllegalStateException("Не удалось сохранить модуль")
                } finally {
                    // After a successful rename the temp path no longer exists, so this delete
                    // only removes a leftover copy when an earlier step threw.
                    stagedFile.delete()
                }

                // The name is recorded only after System.load and the notification succeed, so a
                // library that failed is tried again on the next call to load.
                System.load(dst.absolutePath)
                KolsonLibrary.notifyModuleLoaded()
                loadedNames.add(src.name.lowercase())
                if (isUmbrella) UmbrellaManager.recordManualLoaded(dst.absolutePath)
                Log.i(TAG, "Loaded: ${dst.absolutePath}")

                // Показываем Toast
                toast(context, "Модуль ${src.nameWithoutExtension} загружен ($arch)")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "Ошибка загрузки ${src.name}", e)
                toast(context, "Ошибка загрузки ${src.name}: ${e.message}")
            } catch (e: SecurityException) {
                Log.e(TAG, "Нет доступа к ${src.absolutePath}", e)
            } catch (t: Throwable) {
                Log.e(TAG, "Неизвестная ошибка при загрузке ${src.name}", t)
                toast(context, "Ошибка при загрузке ${src.name}: ${t.message}")
            }
        }
    }

    private fun toast(context: Context, msg: String) {
        // Toasts must be shown from the main looper, and load runs on an IO thread, so calls from
        // there are posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            NeizzirToast.show(context, msg, Toast.LENGTH_SHORT)
        } else {
            Handler(Looper.getMainLooper()).post { NeizzirToast.show(context, msg, Toast.LENGTH_SHORT) }
        }
    }

    /**
     * Uses check, so it throws IllegalStateException when setReadOnly returns false or the owner
     * write bit is still set afterwards; the POSIX test is needed as well as setReadOnly's result.
     */
    internal fun makeReadOnly(file: File) {
        // The owner's write bit is what setReadOnly clears; canWrite() is always true for root.
        check(file.setReadOnly() && PosixFilePermission.OWNER_WRITE !in Files.getPosixFilePermissions(file.toPath())) { "Не удалось снять права на запись у библиотеки" }
    }
}
