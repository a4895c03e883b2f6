/*
 * Wraps LocalAssemblyInstaller.installFolderLocked in a Callable, so installing from the given
 * folder can run on an executor and return its Result.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import java.io.File
import java.util.concurrent.Callable

private class InstallFolderTask(
    private val context: Context,
    private val source: File,
) : Callable<LocalAssemblyInstaller.Result> {
    override fun call(): LocalAssemblyInstaller.Result =
        LocalAssemblyInstaller.installFolderLocked(context, source)
}
