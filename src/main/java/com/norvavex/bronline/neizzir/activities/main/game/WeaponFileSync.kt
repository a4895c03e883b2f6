/*
 * Copies a custom weapon.json from external storage into the client-jsons.zip archive in the
 * external "jsons" directory, can remove that entry again, and records the archive's relative path
 * in whitelist.txt. syncToExternalData reads the source bytes and passes them with the archive to
 * WeaponArchive.replace. It calls updateWhitelistFile only after that call returns without
 * throwing. Removal inspects and edits the archive directly through zip4j. Both public methods
 * report failure as false instead of throwing.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.content.Context
import android.util.Log
import com.norvavex.bronline.neizzir.fragments.sborks.util.FileUtils
import java.io.File
import java.io.IOException
import net.lingala.zip4j.ZipFile

object WeaponFileSync {

	private const val TAG = "WeaponFileSync"

	/**
	 * Добавляет weapon.json в архив client-jsons.zip.
	 * НЕ создаёт папку weapon в External Files Dir.
	 */
	fun syncToExternalData(context: Context): Boolean {
		return try {
			val baseDir = FileUtils.externalFilesParent(context)
			val srcutds = File(baseDir, "Custom/weapon/weapon.json")

			// getExternalFilesDir returns null when external storage is unavailable, and the
			// method then returns false without touching the archive.
			val externalJsonsDir: File? = context.getExternalFilesDir("jsons")
			if (externalJsonsDir == null) {
				Log.w(TAG, "getExternalFilesDir(\"jsons\") вернул null")
				return false
			}
			if (!externalJsonsDir.exists()) {
				externalJsonsDir.mkdirs()
			}
			val archiveFile = File(externalJsonsDir, "client-jsons.zip")

			// A missing source file counts as failure, and the whitelist is left unchanged.
			if (srcutds.exists()) {
				val rawData = srcutds.readBytes()
				WeaponArchive.replace(archiveFile, rawData)
				Log.d(TAG, "weapon.json добавлен и проверен: ${archiveFile.absolutePath}")

				// Обновляем whitelist после успешной записи в архив
				updateWhitelistFile(context)
				true
			} else {
				Log.e(TAG, "weapon.json отсутствует после проверки совместимости")
				false
			}

		} catch (e: IOException) {
			Log.e(TAG, "Ошибка при синхронизации weapon.json", e)
			false
		} catch (e: Exception) {
			Log.e(TAG, "Неизвестная ошибка при синхронизации weapon.json", e)
			false
		}
	}


	/**
	 * Удаляет weapon.json из архива.
	 */
	fun removeCustomWeaponFromArchive(context: Context): Boolean {
		return try {
			val externalJsonsDir: File? = context.getExternalFilesDir("jsons")
			if (externalJsonsDir == null) {
				return false
			}
			val archiveFile = File(externalJsonsDir, "client-jsons.zip")
			// Without an archive there is nothing to remove, so this counts as success.
			if (!archiveFile.exists()) return true

			val zipFile = ZipFile(archiveFile)
			val weaponHeader = zipFile.getFileHeader("weapon.json")

			// The result is the archive state afterwards, so it is also true when the entry was
			// never present.
			if (weaponHeader != null) {
				zipFile.removeFile("weapon.json")
			}

			// Проверка, что файл реально удалён
			zipFile.getFileHeader("weapon.json") == null

		} catch (e: Exception) {
			Log.e(TAG, "Не удалось удалить проблемный weapon.json из архива", e)
			false
		}
	}

	/**
	 * Добавляет запись в whitelist.txt после успешной записи в архив
	 */
	internal fun updateWhitelistFile(context: Context) {
		try {
			val neizzirDir: File? = context.getExternalFilesDir("NEIZZIR")
			if (neizzirDir == null) {
				Log.w(TAG, "getExternalFilesDir(\"NEIZZIR\") вернул null")
				return
			}
			if (!neizzirDir.exists()) {
				neizzirDir.mkdirs()
			}
			val whitelistFile = File(neizzirDir, "whitelist.txt")

			// This is the archive's path relative to the external files root, matching the "jsons"
			// directory and file name used above.
			val targetLine = "jsons/client-jsons.zip"

			if (!whitelistFile.exists()) {
				whitelistFile.writeText(targetLine + "\n")
				Log.d(TAG, "Создан whitelist.txt с записью: $targetLine")
			} else {
				val lines = whitelistFile.readLines()
				// Lines are compared after trimming, so an existing entry with surrounding spaces
				// is still found and not appended a second time.
				val lineExists = lines.any { it.trim() == targetLine }

				if (!lineExists) {
					whitelistFile.appendText(targetLine + "\n")
					Log.d(TAG, "Добавлена запись в whitelist.txt: $targetLine")
				} else {
					Log.d(TAG, "Запись уже существует в whitelist.txt")
				}
			}
		} catch (e: IOException) {
			Log.e(TAG, "Ошибка при работе с whitelist.txt", e)
		} catch (e: Exception) {
			Log.e(TAG, "Неизвестная ошибка при работе с whitelist.txt", e)
		}
	}
}
