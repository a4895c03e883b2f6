/*
 * Applies a saved GUI preset to the HUD layout and the texture archive, backing up every entry it
 * will change. applyPreset first validates both repositories, then reads the original HUD XAML and
 * each distinct patched texture and writes them into a new timestamped backup folder before
 * changing anything. It then patches the XAML and replaces each texture, either by recolouring or
 * by importing a payload file from the preset. On success it writes a manifest and makes sure the
 * whitelist lists gui.bpc. On any throwable it writes the original bytes back and rethrows.
 */
package com.norvavex.bronline.neizzir.gui.editor

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GuiPresetApplier(
    private val context: Context,
    private val bpcRepository: GuiBpcRepository = GuiBpcRepository(context),
    private val textureRepository: GuiTextureRepository = GuiTextureRepository(context),
    private val presetRepository: GuiPresetRepository = GuiPresetRepository(context)
) {

    data class Result(
        val backupDir: File,
        val textureCount: Int
    )

    /**
     * Backups sit in the same NEIZZIR external directory that holds whitelist.txt.
     */
    private val backupRoot = File(context.getExternalFilesDir("NEIZZIR"), "GUI_BACKUPS")

    fun applyPreset(handle: GuiPresetHandle): Result {
        bpcRepository.validate()
        textureRepository.validate()

        /**
         * The timestamp has one-second resolution, so two applies in the same second share a
         * folder and the later backup files overwrite the earlier ones.
         */
        val backupDir = File(backupRoot, timestamp())
        backupDir.mkdirs()

        val originalHudXaml = bpcRepository.readHudXaml()
        /**
         * distinctBy reads each archive entry once even when several patches target it; these
         * pre-patch bytes serve both as backups and as rollback data.
         */
        val touchedTextureEntries = handle.preset.texturePatches
            .distinctBy { it.archivePath }
            .associate { patch -> patch.archivePath to textureRepository.readEntryBytes(patch.archivePath) }

        /**
         * All backups are written before the first write to the archive, so restore data exists
         * even if patching fails partway.
         */
        writeEntryBackup(backupDir, "Hud/NewHud.xaml", originalHudXaml.toByteArray(Charsets.UTF_8))
        touchedTextureEntries.forEach { (archivePath, bytes) ->
            writeEntryBackup(backupDir, archivePath, bytes)
        }

        try {
            val patchedHudXaml = GuiHudXamlPatcher.applyPatch(originalHudXaml, handle.preset.hudPatch)
            bpcRepository.replaceHudXaml(patchedHudXaml)

            // Patches run in list order, so for a repeated path the last patch wins, while
            // textureCount still counts every patch, duplicates included.
            handle.preset.texturePatches.forEach { patch ->
                val replacementBytes = when (patch.mode) {
                    // A missing colorHex throws IllegalStateException inside the try, which
                    // triggers the rollback below.
                    GuiTexturePatchMode.RECOLOR -> {
                        val hex = patch.colorHex
                            ?: error("У RECOLOR нет colorHex: ${patch.archivePath}")
                        textureRepository.buildRecoloredBytes(patch.archivePath, hex)
                    }

                    GuiTexturePatchMode.PNG_IMPORT,
                    GuiTexturePatchMode.BTX_IMPORT -> {
                        val payloadFile = patch.payloadFile
                            ?: error("У импортированной текстуры нет payloadFile: ${patch.archivePath}")
                        val source = presetRepository.payloadFile(handle, payloadFile)
                        textureRepository.buildReplacementBytes(
                            entryPath = patch.archivePath,
                            sourceName = patch.sourceName ?: source.name,
                            sourceBytes = source.readBytes()
                        )
                    }
                }
                textureRepository.replaceEntryBytes(patch.archivePath, replacementBytes)
            }

            // The manifest is written only after every replacement succeeds, so a backup folder
            // left by a failed apply has no manifest.
            val manifest = buildBackupManifest(handle, touchedTextureEntries.keys)
            writeEntryBackup(backupDir, "backup_manifest.txt", manifest.toByteArray(Charsets.UTF_8))
            ensureGuiBpcWhitelisted()

            return Result(
                backupDir = backupDir,
                textureCount = handle.preset.texturePatches.size
            )
        } catch (throwable: Throwable) {
            // Restore the original HUD layout and textures before rethrowing
            bpcRepository.replaceHudXaml(originalHudXaml)
            touchedTextureEntries.forEach { (archivePath, bytes) ->
                textureRepository.replaceEntryBytes(archivePath, bytes)
            }
            throw throwable
        }
    }

    private fun ensureGuiBpcWhitelisted() {
        val neizzirDir = context.getExternalFilesDir("NEIZZIR")
            ?: error("NEIZZIR external files dir недоступен")
        val whitelistFile = File(neizzirDir, "whitelist.txt")
        val targetLine = "gui.bpc"
        whitelistFile.parentFile?.mkdirs()
        if (!whitelistFile.exists()) {
            whitelistFile.writeText("$targetLine\n")
            return
        }
        val currentContent = whitelistFile.readText()
        // Lines are trimmed before comparing, so " gui.bpc" or a CRLF line counts as already
        // present.
        val hasTarget = currentContent.lineSequence().any { line -> line.trim() == targetLine }
        if (hasTarget) return
        // Example: content "a.bpc" with no trailing newline gets a "\n" prefix, giving
        // "a.bpc\ngui.bpc\n"; an empty file gets no prefix.
        val prefix = if (currentContent.isNotEmpty() && !currentContent.endsWith('\n') && !currentContent.endsWith('\r')) "\n" else ""
        whitelistFile.appendText("$prefix$targetLine\n")
    }

    private fun writeEntryBackup(directory: File, archivePath: String, bytes: ByteArray) {
        // The flattened name has no subfolders, e.g. "Hud/NewHud.xaml" becomes "Hud__NewHud.xaml",
        // so the parent is the backup folder itself.
        val file = File(directory, backupFileName(archivePath))
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }

    // Flattens an archive path into a single safe file name
    private fun backupFileName(archivePath: String): String =
        archivePath.replace('\\', '/').replace("/", "__").replace(Regex("[^A-Za-z0-9._-]"), "_")

    private fun buildBackupManifest(
        handle: GuiPresetHandle,
        texturePaths: Set<String>
    ): String = buildString {
        // Key=value lines, with one "entries" line per backed-up path and the HUD layout first.
        appendLine("preset=${handle.preset.name}")
        appendLine("createdAt=${handle.preset.createdAt}")
        appendLine("entries=Hud/NewHud.xaml")
        texturePaths.forEach { archivePath -> appendLine("entries=$archivePath") }
    }

    /**
     * Locale.US keeps the folder name in ASCII digits on any device locale.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
}
