/*
 * Keeps the "isServer" flag in settings.ini and the DM animation files in step with each other and
 * with a root check. apply reads the flag. On a device that looks rooted, it writes the flag as 0,
 * clears its local copy only if that write succeeded, and queues a one-time toast. Whenever the
 * resulting mode is off, it calls restore on the animation files in the external files directory.
 * restoreAnimationsForNormalMode and prepareDmAnimations are the two directions of that switch.
 * The latter disables the files and throws IllegalStateException if anim/ped.ani still exists
 * afterwards.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.norvavex.bronline.neizzir.activities.main.settings.IniFile
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsDefaults
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

object ServerModeManager {
    @Volatile private var rootToastShown = false

    fun apply(context: Context) {
        val settings = File(context.filesDir, "settings.ini")
        var serverMode = isServerModeEnabled(settings)
        if (context.isDeviceRooted()) {
            if (serverMode && settings.writeIsServer(false)) {
                serverMode = false
            }
            context.showRootToastOnce()
        }
        // Without external storage apply returns quietly after the root handling, whereas the
        // other two methods throw through error.
        val animationDir = context.getExternalFilesDir(null) ?: return
        if (!serverMode) DmAnimationFiles(animationDir).restore()
    }

    fun restoreAnimationsForNormalMode(context: Context) {
        if (!isServerModeEnabled(File(context.filesDir, "settings.ini"))) {
            DmAnimationFiles(context.getExternalFilesDir(null) ?: error("Папка игры недоступна")).restore()
        }
    }

    fun prepareDmAnimations(context: Context) {
        if (!isServerModeEnabled(File(context.filesDir, "settings.ini"))) return
        val animDir = context.getExternalFilesDir(null) ?: error("Папка игры недоступна")
        DmAnimationFiles(animDir).disable()
        check(!File(animDir, "anim/ped.ani").exists()) { "Не удалось отключить anim/ped.ani для DM" }
    }

    fun isServerModeEnabled(file: File): Boolean {
        // Only a value of exactly 1 counts as enabled; any other result from readSettingInt means
        // normal mode.
        return SettingsDefaults.readSettingInt(IniFile.read(file), "isServer") == 1
    }

    private fun File.writeIsServer(value: Boolean): Boolean {
        return try {
            IniFile.update(this) { settings ->
                SettingsDefaults.writeSetting(settings, "isServer", if (value) "1" else "0")
            }
            true
        } catch (exception: Exception) {
            Log.e("ServerModeManager", "Cannot save server mode", exception)
            // Returning false makes apply keep server mode on in memory, so animations are not
            // restored when the flag could not be saved.
            false
        }
    }

    private fun Context.isDeviceRooted(): Boolean {
        return try {
            // Any one of four checks marks the device as rooted, tried in order with
            // short-circuiting: test-keys build tags, known su paths, which finding su, and
            // installed root-manager packages.
            Build.TAGS?.contains("test-keys") == true ||
                listOf(
                    "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                    "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su"
                ).any {
                    try {
                        File(it).exists()
                    } catch (_: Exception) {
                        false
                    }
                } ||
                checkWhichSu() ||
                listOf(
                    "com.topjohnwu.magisk", "eu.chainfire.supersu",
                    "com.koushikdutta.superuser", "com.zachspong.temprootremovejb",
                    "com.ramdroid.appquarantine"
                ).any {
                    try {
                        // getPackageInfo throws NameNotFoundException for a missing package, so
                        // reaching true means the package is installed.
                        packageManager.getPackageInfo(it, 1)
                        true
                    } catch (_: PackageManager.NameNotFoundException) {
                        false
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        false
                    }
                }
        } catch (exception: Exception) {
            exception.printStackTrace()
            false
        }
    }

    // Tries /system/xbin/which first and falls back to /system/bin/which if that fails to run.
    private fun checkWhichSu(): Boolean {
        fun whichSu(which: String): Boolean {
            val process = Runtime.getRuntime().exec(arrayOf(which, "su"))
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val output = reader.readLine()
            reader.close()
            process.waitFor()
            // Only the first output line is read; a non-empty line means which printed a path for
            // su.
            return !output.isNullOrEmpty()
        }
        return try {
            whichSu("/system/xbin/which")
        } catch (_: Exception) {
            try {
                whichSu("/system/bin/which")
            } catch (_: Exception) {
                false
            }
        }
    }

    private fun Context.showRootToastOnce() {
        // Once the flag is set, later calls return early, so the warning is not repeated while
        // this object lives.
        if (rootToastShown) return
        rootToastShown = true
        val appContext = applicationContext
        // Posting to the main looper shows the toast on the main thread whatever thread apply runs
        // on; the application context is captured instead of the caller's.
        Handler(Looper.getMainLooper()).post {
            NeizzirToast.show(appContext, "Отключите root, чтобы зайти на DM сервер", Toast.LENGTH_LONG)
        }
    }
}
