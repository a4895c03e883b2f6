/*
 * Checks two path rules with plain JUnit, no Android runner. RemoteCustomIndex decides which files
 * of an item are installed and which one is its preview. CustomResourceStore.child refuses paths
 * that leave their root, whether by .. segments or through a symlink.
 */
package com.norvavex.bronline.neizzir.custom

import com.norvavex.bronline.neizzir.activities.main.util.CustomResourceStore
import com.norvavex.bronline.neizzir.activities.main.util.ResourcePathException
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomIndex
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

// Which server files an item installs, and the path guard of the resource store.
class CustomIndexRulesTest {
    /**
     * Builds a files JSON with every name under <category>/1/, expects exactly one item, and
     * returns the base names of its install paths in order. For scopes with preview.pngg,
     * siteM16.btx and readme.txt, only siteM16.btx comes back.
     */
    private fun installs(category: String, vararg names: String) = RemoteCustomIndex.buildItems(
        category,
        RemoteCustomIndex.parseFiles("""{"files":[${names.joinToString { "\"$category/1/$it\"" }}]}"""),
    ).single().installPaths.map { it.path.substringAfterLast('/') }

    @Test
    fun eachCategoryInstallsOnlyItsFiles() {
        assertEquals(listOf("siteM16.btx"), installs("scopes", "preview.pngg", "siteM16.btx", "readme.txt"))
        assertEquals(listOf("ped.ani"), installs("anim", "ped.ani", "video.mp44"))
        assertEquals(listOf("a.btx"), installs("buttons", "a.btx", "preview.pngg"))
        // genrl keeps sound_021 and sound_022 but drops sound_023.
        assertEquals(listOf("sound_021.mp3", "sound_022.wav"), installs("genrl", "sound_021.mp3", "sound_022.wav", "sound_023.wav"))
        assertEquals(listOf("car.cls", "car.mod", "tex.btx"), installs("models", "car.cls", "car.mod", "info.json", "logo.pngg", "tex.btx"))
        // Unlike models, which drop info.json, modules install it alongside the library.
        assertEquals(listOf("info.json", "libfps.so"), installs("modules", "info.json", "libfps.so", "video.mp44"))
        // The preview is kept as previewPath with its full server path, although it is not among
        // the install paths.
        assertEquals("scopes/1/preview.pngg", RemoteCustomIndex.buildItems("scopes",
            RemoteCustomIndex.parseFiles("""{"files":["scopes/1/siteM16.btx","scopes/1/preview.pngg"]}""")).single().previewPath)
    }

    @Test
    fun storePathsStayInsideTheirRoot() {
        val root = kotlin.io.path.createTempDirectory("store").toFile()
        // A plain relative path resolves under root's canonical form.
        assertEquals(File(root.canonicalFile, "a/b.btx"), CustomResourceStore.child(root, "a/b.btx"))
        // .. segments that climb above root throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { CustomResourceStore.child(root, "a/../../b") }
        val outside = kotlin.io.path.createTempDirectory("outside").toFile()
        val link = File(root, "link").also { java.nio.file.Files.createSymbolicLink(it.toPath(), outside.toPath()) }
        // The text path stays inside root, yet the link leads outside, so it is refused with
        // ResourcePathException.
        assertThrows(ResourcePathException::class.java) { CustomResourceStore.child(root, "link/x") }
        // The link goes first, so that deleting the folder cannot reach what it points at.
        link.delete()
        root.deleteRecursively()
        // outside is empty, so a plain delete removes it.
        outside.delete()
    }
}
