package com.norvavex.bronline.neizzir.gui.editor

import android.content.Context
import kotlinx.serialization.json.Json
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * GUI presets on disk: one folder each under filesDir/NEIZZIR/gui_presets, holding preset.json and
 * the imported textures in payloads/. A preset travels as a ZIP of that folder.
 */
class GuiPresetRepository(context: Context) {

    private val root = File(context.filesDir, "NEIZZIR/gui_presets")
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    fun payloadFile(handle: GuiPresetHandle, name: String): File =
        File(handle.directory, "$PAYLOADS/${File(name).name}")

    /** Saved presets, newest first; unreadable folders are skipped. */
    fun listPresets(): List<GuiPresetHandle> =
        root.listFiles { file -> file.isDirectory }.orEmpty()
            .mapNotNull { dir -> runCatching { read(dir) }.getOrNull() }
            .sortedByDescending { it.preset.createdAt }

    /**
     * Writes [preset] into a new folder. Each texture payload comes from [payloads] by its file
     * name, else from [sourcePreset], the preset the editor started from.
     */
    fun savePreset(
        preset: GuiEditorPreset,
        payloads: Map<String, ByteArray>,
        sourcePreset: GuiPresetHandle?,
    ): GuiPresetHandle {
        val directory = newDirectory(preset.name)
        val handle = GuiPresetHandle(directory, preset)
        for (patch in preset.texturePatches) {
            val name = patch.payloadFile ?: continue
            val target = payloadFile(handle, name)
            target.parentFile!!.mkdirs()
            val bytes = payloads[name]
                ?: sourcePreset?.let { payloadFile(it, name) }?.takeIf { it.isFile }?.readBytes()
                ?: error("Нет файла текстуры $name для пресета")
            target.writeBytes(bytes)
        }
        File(directory, PRESET_JSON).writeText(json.encodeToString(GuiEditorPreset.serializer(), preset))
        return handle
    }

    /** Packs the preset folder into [output] as a ZIP. */
    fun exportPreset(handle: GuiPresetHandle, output: File): File {
        output.parentFile?.mkdirs()
        ZipOutputStream(output.outputStream()).use { zip ->
            handle.directory.walkTopDown().filter { it.isFile }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(handle.directory).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return output
    }

    /** Unpacks a preset ZIP into a new folder; a ZIP without a readable preset.json is refused. */
    fun importPreset(zipFile: File): GuiPresetHandle {
        val preset = ZipFile(zipFile).use { zip ->
            val entry = zip.getEntry(PRESET_JSON) ?: throw IllegalArgumentException("В ZIP нет $PRESET_JSON.")
            json.decodeFromString(GuiEditorPreset.serializer(), zip.getInputStream(entry).readBytes().toString(Charsets.UTF_8))
        }
        val directory = newDirectory(preset.name)
        ZipFile(zipFile).use { zip ->
            for (entry in zip.entries()) {
                if (entry.isDirectory) continue
                val target = File(directory, entry.name).canonicalFile
                require(target.path.startsWith(directory.canonicalPath + File.separator)) { "Недопустимый путь в ZIP: ${entry.name}" }
                target.parentFile!!.mkdirs()
                zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
            }
        }
        return GuiPresetHandle(directory, preset)
    }

    private fun read(directory: File) = GuiPresetHandle(
        directory,
        json.decodeFromString(GuiEditorPreset.serializer(), File(directory, PRESET_JSON).readText()),
    )

    private fun newDirectory(name: String): File {
        val safe = name.replace(Regex("[^\\p{L}\\p{N}._-]+"), "_").take(40)
        var directory = File(root, "${System.currentTimeMillis()}_$safe")
        while (directory.exists()) directory = File(root, directory.name + "_")
        check(directory.mkdirs()) { "Не удалось создать папку пресета" }
        return directory
    }

    private companion object {
        const val PRESET_JSON = "preset.json"
        const val PAYLOADS = "payloads"
    }
}
