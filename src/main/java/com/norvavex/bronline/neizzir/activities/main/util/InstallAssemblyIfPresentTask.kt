/*
 * Wraps LocalAssemblyInstaller.installAssemblyIfPresentLocked in a Callable, so the install of the
 * given source file can run on an executor and return its Result.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import java.io.File
import java.util.concurrent.Callable

private class InstallAssemblyIfPresentTask(
    private val context: Context,
    private val source: File,
) : Callable<LocalAssemblyInstaller.Result> {
    override fun call(): LocalAssemblyInstaller.Result =
        LocalAssemblyInstaller.installAssemblyIfPresentLocked(context, source)
}
