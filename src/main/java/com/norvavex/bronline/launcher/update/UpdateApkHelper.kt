package com.norvavex.bronline.launcher.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.JNILib
import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.norvavex.bronline.launcher.LauncherHelper
import java.io.File
import kotlin.system.exitProcess

/**
 * Both result launchers are registered here because the Activity Result API only accepts
 * registration before the fragment is started. Registering later throws.
 */
class UpdateApkHelper(fragment: Fragment, activity: Activity, callbackCancel: () -> Unit, callbackInstallApp: () -> Unit) {

    private lateinit var unknownAppPermissionResult: ActivityResultLauncher<Intent>
    private lateinit var installAppResultLauncher: ActivityResultLauncher<Intent>

    init {
        unknownAppPermissionResult = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            if (activity.packageManager.canRequestPackageInstalls()) {
                // Once the unknown-sources permission is granted, the install continues straight
                // away. Otherwise, result codes other than CANCELED fire no callback.
                createIntentAndLaunchUpdate(activity)
            } else if (activityResult.resultCode == Activity.RESULT_CANCELED) {
                callbackCancel()
            }
        }

        installAppResultLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            if (activityResult.resultCode == Activity.RESULT_OK) {
                callbackInstallApp()
            } else if (activityResult.resultCode == Activity.RESULT_CANCELED) {
                callbackCancel()
            }
        }
    }

    /**
     * Call permission 'unknown app source' dialog window before installing apk on Android 8.0+
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun askPermissionToInstallFromUnknownSource(context: Context) {
        // The package: URI opens the unknown-sources settings page for this app only.
        val intent: Intent =  Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse(String.format("package:%s", context.packageName)))

        unknownAppPermissionResult.launch(intent)
    }

    /**
     * Building installing intent for launcher.apk file
     */
    private fun createIntentAndLaunchUpdate(context: Context) {
        val launcherApkFile = launcherApkFile(context)
        // Only an apk with this app's package name and signers reaches the installer. Otherwise a
        // toast is shown and nothing is launched.
        if (!isSignedAsInstalledApp(context, launcherApkFile)) {
            crashlyticsLog("launcher.apk file does not match the installed app signature")
            Toast.makeText(
                context, context.getString(R.string.launcher_error_reinstall_app), Toast.LENGTH_LONG
            ).show()
            return
        }
        Uri.fromFile(launcherApkFile)
        // The authority must match the FileProvider declared as "<packageName>.provider". The
        // installer receives a content URI, not a file path.
        val fileUri = FileProvider.getUriForFile(context, "${context.packageName}.provider", launcherApkFile)

        // Runs only after the signature check has passed, right before the installer is opened.
        JNILib.removeLastCheckDateMarker()

        var intent = Intent(Intent.ACTION_VIEW).apply {
            putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            setDataAndType(fileUri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI granted above.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        installAppResultLauncher.launch(intent)
    }

    /**
     * This method checks if app can request packages installation on freshly loaded apk file
     * If app can not request packages installation you should ask for this permission, and it will be your
     * responsibility to call createIntentAndLaunchUpdate() for updating
     * If app can request packages installation,
     * then you can just call createIntentAndLaunchUpdate() for updating
     *
     * @param context Context
     */
    private fun installApk(context: Context) {
        try {
            val permission: Boolean = context.packageManager.canRequestPackageInstalls()

            if (!permission) {
                // The install then continues from the unknownAppPermissionResult callback, not
                // from this call.
                askPermissionToInstallFromUnknownSource(context)
            } else {
                createIntentAndLaunchUpdate(context)
            }

            crashlyticsLog("launcher.apk file has been successfully installed")
        } catch (error: Exception) {
            error.printStackTrace()
            Toast.makeText(
                context, context.getString(R.string.launcher_error_reinstall_app), Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Shows the launcher update dialog. If the user agrees, the downloaded apk gets installed;
     * otherwise the app closes all its activities and exits the process.
     *
     * @param activity Activity
     */
    fun tryUpdateApk(activity: Activity) {
        crashlyticsLog("Start update launcher.apk")
        LauncherHelper.showLauncherUpdateAvailable { positive ->
            if (positive) {
                installApk(activity)
            } else {
                // act if launcher require to close launcher, but not update it
                activity.finishAffinity()
                exitProcess(0)
            }
        }
    }

    companion object {

        // TODO add real verification for apk
        @JvmStatic
        fun isLauncherVersionActual(context: Context): Boolean {
            return true
        }

        @JvmStatic
        fun launcherApkFile(context: Context): File {
            // If external storage is unavailable, getExternalFilesDir returns null and this
            // becomes the relative path "launcher.apk".
            return File(context.getExternalFilesDir(null), "launcher.apk")
        }

        private fun getPackageInfo(context: Context): PackageInfo {
            val pm = context.packageManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                // API 33 replaced the int-flags overload with PackageInfoFlags. Both branches
                // request the same signing flags.
                pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(signingFlags().toLong()))
            else // deprecated in API 33
                pm.getPackageInfo(context.packageName, signingFlags())
        }

        private fun getInfoAboutApp(pm: PackageManager, fullPath: String): PackageInfo? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                pm.getPackageArchiveInfo(fullPath, PackageManager.PackageInfoFlags.of(signingFlags().toLong()))
            else // deprecated in API 33
                pm.getPackageArchiveInfo(fullPath, signingFlags())
        }

        /**
         * From API 28 GET_SIGNING_CERTIFICATES fills signingInfo. Older versions only fill
         * signatures.
         */
        private fun signingFlags(): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

        private fun isSignedAsInstalledApp(context: Context, apkFile: File): Boolean {
            val pm = context.packageManager
            // A missing file or one that cannot be parsed as an apk yields null and fails the
            // check.
            val archive = getInfoAboutApp(pm, apkFile.absolutePath) ?: return false
            if (archive.packageName != context.packageName) return false
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signers = archive.signingInfo?.apkContentsSigners
                // Every signer of the downloaded apk must be a current signer of the installed
                // app. An empty signer list fails rather than passing vacuously.
                !signers.isNullOrEmpty() && signers.all {
                    pm.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            } else {
                @Suppress("DEPRECATION")
                val installed = getPackageInfo(context).signatures?.toSet()
                @Suppress("DEPRECATION")
                val downloaded = archive.signatures?.toSet()
                // Before API 28 the two signature sets must be equal. An installed app with no
                // signatures never matches.
                !installed.isNullOrEmpty() && installed == downloaded
            }
        }
    }
}
