/*
 * Rewrites two XAML layouts inside a zip archive and records the archive in a whitelist file.
 * `prepare` reads `Hud/NewHud.xaml` and toggles the CrossHair grid's visibility binding through
 * `patch`, and hands the character-select layout to `NicknameFormLayout`. Changed entries go into
 * a staged copy, which is synced and then swapped in by `CustomResourceStore.replaceFile`.
 * `whitelistPreparedArchive` appends `gui.bpc` to `NEIZZIR/whitelist.txt` beside the archive.
 * `supportedClient` separately compares a file's SHA-256 with a fixed digest.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlin.text.Regex
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters

internal object NoesisCrosshairLayout {
    private const val currentClient =
        "9b0bc330ae34a543ac90060e8d20562906a9b8216c8e2c9250b8ec9a2f8bd702"

    private const val entry = "Hud/NewHud.xaml"
    /**
     * `[^>]*` stops at the first `>`, so the match covers only the opening tag of a Grid carrying
     * `x:Name="CrossHair"`.
     */
    private val container = Regex("""<Grid\s+[^>]*x:Name="CrossHair"[^>]*>""")
    private const val original =
        """Visibility="{Binding IsVisible, Converter={StaticResource VisibilityConverter}}""""

    /**
     * Differs from `original` only in the binding path, `Crosshair.IsVisible` instead of
     * `IsVisible`.
     */
    private const val detached =
        """Visibility="{Binding Crosshair.IsVisible, Converter={StaticResource VisibilityConverter}}""""

    /**
     * Returns false for a path that is not a regular file; otherwise hashes the file in 64 KiB
     * chunks.
     */
    fun supportedClient(library: File): Boolean {
        if (!library.isFile) {
            return false
        }
        val digest = MessageDigest.getInstance("SHA-256")
        library.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                digest.update(buffer, 0, read)
            }
        }
        // Java's formatter adds 256 to negative bytes, so -1 gives `ff` and 10 gives `0a`, always
        // two hex digits per byte.
        val actual = digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
        return actual == currentClient
    }

    // Swaps the visibility binding on the single radar-bound CrossHair grid; anything else is left untouched.
    internal fun patch(
        xaml: String,
        enabled: Boolean
    ): String {
        val matches = container.findAll(xaml).toList()
        // Zero or several CrossHair tags leave the XAML as it is.
        if (matches.size != 1) {
            return xaml
        }
        val match = matches.single()
        if (!match.value.contains("""DataContext="{Binding Radar}"""")) {
            return xaml
        }
        // With enabled the attached binding becomes detached, and the reverse otherwise; if
        // `expected` is absent, `replace` changes nothing and the input comes back equal.
        val expected = if (enabled) original else detached
        val replacement = if (enabled) detached else original
        // Only the matched opening tag is rewritten, so Visibility attributes elsewhere stay the
        // same.
        return xaml.replaceRange(
            match.range,
            match.value.replace(expected, replacement)
        )
    }

    fun prepare(
        archive: File,
        enabled: Boolean,
        nickname: String = ""
    ) {
        if (!archive.isFile) {
            return
        }
        // Linked map keeps entries in insertion order for writing.
        val replacements = linkedMapOf<String, String>()
        var preparedForWhitelist = false
        ZipFile(archive).use { zipFile ->
            val atlas = readLayout(zipFile, entry)
            if (atlas != null) {
                val patchedAtlas = patch(atlas, enabled)
                if (patchedAtlas != atlas) {
                    replacements[entry] = patchedAtlas
                } else {
                    // This differs from `atlas` only when enabled is true and the grid already has
                    // the detached binding; with enabled false it repeats the same call and yields
                    // false.
                    val hadSpriteInsets = patch(atlas, false) != atlas
                    preparedForWhitelist = preparedForWhitelist || hadSpriteInsets
                }
            }
            val familiarXaml = readLayout(zipFile, "SelectCharacter/AltSelectCharacter.xaml")
            if (familiarXaml != null) {
                val staticXaml = NicknameFormLayout.patch(familiarXaml, nickname)
                if (staticXaml != familiarXaml) {
                    replacements["SelectCharacter/AltSelectCharacter.xaml"] = staticXaml
                } else {
                    preparedForWhitelist = preparedForWhitelist ||
                        NicknameFormLayout.isPrepared(familiarXaml)
                }
            }
        }
        // With nothing to write, the archive is whitelisted only if an entry was already in its
        // patched form.
        if (replacements.isEmpty()) {
            if (preparedForWhitelist) {
                whitelistPreparedArchive(archive)
            }
            return
        }

        // Changes are written to a synced copy first, then swapped in place of the archive.
        val staged = File.createTempFile(".crosshair-", ".tmp", archive.parentFile)
        try {
            // Copies the whole archive, so unchanged entries carry over into the staged zip.
            archive.copyTo(staged, overwrite = true)
            ZipFile(staged).use { zipFile ->
                replacements.forEach { (name, value) ->
                    val bytes = value.toByteArray(Charsets.UTF_8)
                    zipFile.addStream(
                        ByteArrayInputStream(bytes),
                        ZipParameters().apply {
                            fileNameInZip = name
                        }
                    )
                }
            }
            // Flushes the staged bytes to storage before the replacement.
            RandomAccessFile(staged, "rw").use { stagedFile ->
                stagedFile.fd.sync()
            }
            CustomResourceStore.replaceFile(staged, archive)
        } finally {
            // Runs whether or not copying, writing or replacing threw.
            staged.delete()
        }
        whitelistPreparedArchive(archive)
    }

    fun registerPreparedArchive(archive: File) {
        if (!archive.isFile) {
            return
        }
        // Any failure, including the size `require` in `readLayout`, counts as not prepared.
        val prepared = runCatching {
            ZipFile(archive).use { zipFile ->
                val preparedCrosshair = readLayout(zipFile, entry)
                    ?.let { patch(it, enabled = false) != it } == true
                preparedCrosshair ||
                    readLayout(zipFile, "SelectCharacter/AltSelectCharacter.xaml")
                    ?.let(NicknameFormLayout::isPrepared) == true
            }
        }.getOrDefault(false)
        if (prepared) {
            whitelistPreparedArchive(archive)
        }
    }

    private fun readLayout(zipFile: ZipFile, name: String): String? {
        // Missing or duplicated entry names give null.
        val header = zipFile.fileHeaders.singleOrNull { it.fileName == name }
            ?: return null
        // Throws for empty entries or ones over 4,194,304 bytes by header size; `prepare` does not
        // catch this.
        require(header.uncompressedSize in 1..4 * 1024 * 1024)
        return zipFile.getInputStream(header).bufferedReader().use { it.readText() }
    }

    private fun whitelistPreparedArchive(archive: File) {
        val whitelist = File(archive.parentFile, "NEIZZIR/whitelist.txt")
        whitelist.parentFile?.mkdirs()
        val current = if (whitelist.exists()) whitelist.readText() else ""
        // Trimmed, case-insensitive match, so a line ` GUI.BPC ` already counts.
        if (current.lineSequence().any { it.trim().equals("gui.bpc", ignoreCase = true) }) {
            return
        }
        val staged = File.createTempFile(".gui-whitelist-", ".tmp", whitelist.parentFile)
        try {
            staged.writeText(
                current + (if (current.isEmpty() || current.endsWith('\n')) "" else "\n") + "gui.bpc\n"
            )
            RandomAccessFile(staged, "rw").use { it.fd.sync() }
            CustomResourceStore.replaceFile(staged, whitelist)
        } finally {
            staged.delete()
        }
    }
}
