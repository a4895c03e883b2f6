/*
 * Downloads the installer package into the app's external files directory and returns that file,
 * or null for any result other than success. Progress reports from the router go to onProgress on
 * the main thread. After success a final 100 is sent, so the caller sees completion even if the
 * last report was lower.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import com.norvavex.bronline.neizzir.network.DownloadSpec
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal sealed interface DownloadInstallerAction {
    class init(private val activity: Activity, private val onProgress: (Int) -> Unit) : DownloadInstallerAction {
        suspend operator fun invoke(): File? {
            // If getExternalFilesDir returns null, File treats the name as a relative path.
            val outFile = File(activity.getExternalFilesDir(null), "NeizzirInstaller.apk")
            val result = NetworkRuntime.router.download(
                EndpointGroup.KOLSON,
                "/Installer.apk",
                DownloadSpec(outFile)
            ) { progress ->
                if (progress.percent >= 0) {
                    // progress is reported on the main thread
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        onProgress.invoke(progress.percent)
                    }
                }
            }
            // Every non-Success result becomes null.
            return when (result) {
                is NetworkResult.Success -> {
                    withContext(Dispatchers.Main) {
                        onProgress.invoke(100)
                    }
                    outFile
                }
                else -> null
            }
        }
    }
}
