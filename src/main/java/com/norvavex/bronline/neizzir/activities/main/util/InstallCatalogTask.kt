/*
 * Installs a pack that already sits in the package's sborks directory. Both installers recover
 * first, then the source location and completeness are checked. The pack is copied into a fresh
 * workspace and passed to LocalAssemblyInstaller.installPrepared.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import com.norvavex.bronline.neizzir.fragments.sborks.util.FileUtils
import java.io.File
import java.util.concurrent.Callable

private class InstallCatalogTask(
    private val context: Context,
    private val source: File,
) : Callable<LocalAssemblyInstaller.Result> {
    override fun call(): LocalAssemblyInstaller.Result {
        LocalAssemblyInstaller.recover(context)
        CustomResources.recover(context)
        val root = LocalAssemblyInstaller.packageRoot(context)
        // Only a direct child of root/sborks passes this check. Canonical paths resolve symlinks
        // and ".." segments before the comparison.
        require(source.canonicalFile.parentFile == File(root, "sborks").canonicalFile) { "Сборка вне каталога" }
        ResourceFileSafety.requireCompletePack(source)
        val work = LocalAssemblyInstaller.workspace(root)
        LocalAssemblyInstaller.mkdirChecked(work)
        val pack = File(work, "pack")
        LocalAssemblyInstaller.mkdirChecked(pack)
        try {
            FileUtils.copyPack(source, pack)
            return LocalAssemblyInstaller.installPrepared(context, root, work, pack, source.name, 0, source.name)
        } finally {
            // A workspace containing journal.json is kept after the call, whether it returned or
            // threw. Any other workspace is deleted.
            if (!File(work, "journal.json").exists()) work.deleteRecursively()
        }
    }
}
