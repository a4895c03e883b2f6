/*
 * Installs or removes a bundled replacement for anim/ped.ani depending on iStan, setting aside any
 * other ped.ani in ped1.ani so it can be put back later. apply reads the raw resource and hands
 * off to applyFiles. applyFiles tells the bundled animation from any other by comparing MD5 hashes
 * of the current ped.ani and the resource. Enabling writes the resource through a synced temp file
 * that is then renamed. Disabling deletes only the bundled copy and moves ped1.ani back.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.content.Context
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.SborksStockResources
import java.io.File
import java.security.MessageDigest

object StanManager {
    fun apply(context: Context, iStan: Int) {
        // Nothing changes while server mode is reported as on for settings.ini in filesDir.
        if (ServerModeManager.isServerModeEnabled(File(context.filesDir, "settings.ini"))) return
        // checkNotNull throws IllegalStateException if getExternalFilesDir returns null.
        val anim = checkNotNull(context.getExternalFilesDir("anim"))
        applyFiles(anim, iStan, false) {
            context.resources.openRawResource(R.raw.ped).use { it.readBytes() }
        }
    }

    internal fun applyFiles(
        anim: File,
        iStan: Int,
        dm: Boolean,
        resource: () -> ByteArray
    ) {
        // With dm true the method returns at once, so the resource lambda is never called.
        if (dm) return
        val pedAni = File(anim, "ped.ani")
        val ped1 = File(anim, "ped1.ani")
        val resPedBytes = resource()
        val resHash = resPedBytes.md5()
        // Only 1 enables; any other value, such as 0 or 2, takes the restore branch.
        if (iStan == 1) {
            // Если в ped.ani лежит не наша анимация, сохраняем её в ped1.ani;
            // прежний ped1.ani перед этим уходит в отдельную резервную копию.
            if (pedAni.exists()) {
                val curHash = pedAni.readBytes().md5()
                if (curHash != resHash) {
                    if (ped1.exists()) {
                        // createTempFile picks a unique name, so repeated conflicts never
                        // overwrite an earlier backup.
                        val conflict = File.createTempFile("ped1-", ".bak", ped1.parentFile)
                        ped1.copySynced(conflict)
                    }
                    SborksStockResources.copy(pedAni, ped1)
                }
            }
            pedAni.parentFile?.mkdirs()
            // Пишем resPedBytes во временный файл в той же директории, fsync, затем
            // переименовываем его в ped.ani.
            val tmp = File.createTempFile(".stan-", ".tmp", pedAni.parentFile)
            try {
                tmp.outputStream().use { it.write(resPedBytes); it.fd.sync() }
                // If renameTo returns false, check throws IllegalStateException and the finally
                // block removes the temp file.
                check(tmp.renameTo(pedAni)) { "Не удалось установить анимацию Антистана" }
            } finally {
                tmp.delete()
            }
        } else {
            if (pedAni.exists()) {
                val curHash = pedAni.readBytes().md5()
                // A ped.ani that differs from the resource is left in place.
                if (curHash == resHash) {
                    check(pedAni.delete()) { "Не удалось отключить Антистан" }
                }
            }
            // ped1.ani comes back only when ped.ani is now absent, so a foreign ped.ani still
            // present keeps ped1.ani untouched.
            if (ped1.exists() && !pedAni.exists()) {
                SborksStockResources.copy(ped1, pedAni)
                check(ped1.delete()) { "Не удалось завершить восстановление анимации" }
            }
        }
    }

    /**
     * Produces lowercase hex with two characters per byte, so the 16-byte digest becomes 32
     * characters; it is only compared for equality.
     */
    private fun ByteArray.md5(): String = MessageDigest.getInstance("MD5")
        .digest(this)
        .joinToString("") { byte -> "%02x".format(byte) }
}
