/*
 * Installs a catalog from a local folder by passing the fragment's context and the folder to
 * LocalAssemblyInstaller, then returns its result unchanged.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import com.norvavex.bronline.neizzir.activities.main.util.LocalAssemblyInstaller
import com.norvavex.bronline.neizzir.fragments.sborks.util.FileUtils
import java.io.File

/**
 * Installs the catalog from the given folder via LocalAssemblyInstaller.
 */
internal fun FileUtils.installSborka(fragment: NeizzirSborksFragment, sourceFolder: File): LocalAssemblyInstaller.Result {
    // requireContext throws if the fragment is not attached, so call this only while it is
    // attached.
    return LocalAssemblyInstaller.installCatalog(fragment.requireContext(), sourceFolder)
}
