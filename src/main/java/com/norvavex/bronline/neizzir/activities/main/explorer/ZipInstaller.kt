package com.norvavex.bronline.neizzir.activities.main.explorer

import android.app.Activity
import android.net.Uri
import com.norvavex.bronline.neizzir.activities.main.util.LocalAssemblyInstaller

/** Installs an assembly ZIP picked through the document picker. */
object ZipInstaller {
    fun install(activity: Activity, uri: Uri): LocalAssemblyInstaller.Result? =
        LocalAssemblyInstaller.installZip(activity, uri)
}
