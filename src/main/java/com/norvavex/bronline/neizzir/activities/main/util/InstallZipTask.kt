/*
 * Wraps LocalAssemblyInstaller.installZipLocked in a Callable, so installing from the given
 * content Uri can run on an executor.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import android.net.Uri
import java.util.concurrent.Callable

private class InstallZipTask(
    private val context: Context,
    private val uri: Uri,
) : Callable<LocalAssemblyInstaller.Result> {
    override fun call(): LocalAssemblyInstaller.Result =
        LocalAssemblyInstaller.installZipLocked(context, uri)
}
