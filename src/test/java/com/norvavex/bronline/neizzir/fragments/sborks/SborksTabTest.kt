/*
 * Drives the builds tab inside the NEIZZIR activity against a stub server whose download2 folder
 * holds builds Alpha and Beta, with three downloads recorded for Beta. setUp opens the tab through
 * the bottom navigation and waits until the adapter lists both builds. The helpers pump the main
 * looper, read the latest toast and lay out the RecyclerView so row views exist. The tests cover
 * sorting and search, the key and subscription gate on downloads, likes that outlive a deleted
 * build, and a deep link that opens the tab on one build.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.ui.NEIZZIR
import com.norvavex.bronline.neizzir.deeps.DeepLinkActivity
import com.norvavex.bronline.neizzir.fragments.sborks.network.SborksApi
import com.norvavex.bronline.neizzir.fragments.sborks.storage.LikesStorage
import com.norvavex.bronline.neizzir.fragments.sborks.ui.adapter.SborksAdapter
import com.norvavex.bronline.neizzir.fragments.sborks.util.FileUtils
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.BuildsRoutes
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SborksTabTest {
    private lateinit var root: File
    private lateinit var server: StubServer
    private lateinit var activity: NEIZZIR
    private lateinit var fragment: NeizzirSborksFragment

    @Before
    fun setUp() {
        root = kotlin.io.path.createTempDirectory("builds").toFile()
        File(root, "download2/Alpha/data").mkdirs()
        File(root, "download2/Alpha/data/handling.cfg").writeText("alpha")
        File(root, "download2/Beta/data").mkdirs()
        File(root, "download2/Beta/data/a.txt").writeText("beta")
        server = StubServer.start(root, 0)
        System.setProperty(NetworkRuntime.STUB_PROPERTY, server.url())
        activity = Robolectric.buildActivity(NEIZZIR::class.java).setup().get()
        // Downloads from device-0, device-1 and device-2 give Beta a count of 3, which the count
        // label and the first sort choice are checked against.
        runBlocking { repeat(3) { SborksApi.addDownload("Beta", "device-$it") } }
        // Home first: the navigator drops a second opening of the same tab within 400 ms.
        activity.findViewById<View>(R.id.neizzir_nav_home).performClick()
        activity.findViewById<View>(R.id.neizzir_nav_sborks).performClick()
        fragment = openedTab(activity)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
        root.deleteRecursively()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more idle after the condition holds lets work posted by that change run before the
        // caller reads the UI.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openedTab(host: NEIZZIR): NeizzirSborksFragment {
        waitFor { host.supportFragmentManager.fragments.any { it is NeizzirSborksFragment && it.view != null } }
        val tab = host.supportFragmentManager.fragments.first { it is NeizzirSborksFragment } as NeizzirSborksFragment
        // Two entries means both stub builds have arrived; before that the list can be empty.
        waitFor { tab.adapter.currentList.size == 2 }
        return tab
    }

    /**
     * A toast with plain text is read directly; a custom-view toast falls back to the second child
     * of its root view group, read as a TextView.
     */
    private fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
        ?: ((ShadowToast.getLatestToast()?.view as? ViewGroup)?.getChildAt(1) as? TextView)?.text?.toString()

    private fun names() = fragment.adapter.currentList.map { it.folderName }

    private fun row(name: String): SborksAdapter.VH {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.neizzir8_list)
        // RecyclerView only creates view holders after layout, so the list is measured and laid
        // out at 1080 by 4000 pixels before a row is fetched.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        // The adapter position is the name's index in the current list; an unknown name gives -1,
        // no holder comes back and the cast fails.
        return list.findViewHolderForAdapterPosition(names().indexOf(name)) as SborksAdapter.VH
    }

    @Test
    fun listsBuildsWithCountsSortsAndSearches() {
        fragment.requireView().findViewById<Spinner>(R.id.neizzir17_sortSpinner).setSelection(0)
        waitFor { names() == listOf("Beta", "Alpha") }
        assertEquals("3", row("Beta").dlCount.text.toString())

        // "alp" is expected to match Alpha, so search here ignores case.
        fragment.requireView().findViewById<EditText>(R.id.neizzir17_searchEditText).setText("alp")
        waitFor { names() == listOf("Alpha") }
    }

    @Test
    fun downloadIsRefusedWithoutKeyAndInstallsWithKeyAndSubscription() {
        val parent = FileUtils.externalFilesParent(activity)!!
        row("Alpha").singleDownload.performClick()
        // Without a saved key, the click is refused with a toast and nothing is installed.
        waitFor { lastToast() == "Сначала активируйте ключ в лаунчере" }
        assertFalse(File(parent, "sborks/Alpha").exists())

        // The key is stored under "key" in MyPreferences and commit() writes synchronously, so the
        // next call already sees it.
        activity.getSharedPreferences("MyPreferences", 0).edit().putString("key", "KEY-1").commit()
        BuildsRoutes.subscribe("KEY-1")
        // The tab's method is called directly to run the key and subscription check followed by
        // the download.
        fragment.sendAndroidIdToServerAndMaybeDownload("Alpha")
        // Waits for success or error, so a failure shows its message in the assert instead of a
        // timeout.
        waitFor { lastToast()?.startsWith("Сборка Alpha") == true || lastToast()?.startsWith("Ошибка") == true }
        assertEquals("Сборка Alpha установлена", lastToast())
        assertEquals("alpha", File(parent, "sborks/Alpha/data/handling.cfg").readText())
        // The second value of the stats pair is the download count, which the install must raise
        // to 1.
        waitFor { runBlocking { SborksApi.batchStats(listOf("Alpha")) }.getValue("Alpha").second == 1 }
    }

    @Test
    fun likeIsCountedAndKeptAndDeleteRemovesTheBuild() {
        val local = File(FileUtils.externalFilesParent(activity), "sborks/Alpha/data").apply { mkdirs() }
        File(local, "handling.cfg").writeText("alpha")
        // The rows are rebound after the local copy is written, and the looper is idled so the
        // rebind runs before any row is read.
        fragment.adapter.notifyDataSetChanged()
        shadowOf(Looper.getMainLooper()).idle()

        row("Alpha").likeIcon.performClick()
        waitFor { "Alpha" in LikesStorage.getLiked(activity) }
        // The first value of the stats pair is the like count on the server.
        waitFor { runBlocking { SborksApi.batchStats(listOf("Alpha")) }.getValue("Alpha").first == 1 }
        // Deleting removes the whole Alpha folder, but the like stays stored locally.
        row("Alpha").delete.performClick()
        assertFalse(local.parentFile!!.exists())
        assertTrue("Alpha" in LikesStorage.getLiked(activity))

        // A second click on the same icon takes the like back, both on the server and in
        // LikesStorage.
        row("Alpha").likeIcon.performClick()
        waitFor { runBlocking { SborksApi.batchStats(listOf("Alpha")) }.getValue("Alpha").first == 0 }
        assertFalse("Alpha" in LikesStorage.getLiked(activity))
    }

    @Test
    fun deepLinkOpensTheTabOnItsBuild() {
        // A view intent for the download2/Beta path, which DeepLinkActivity must turn into an
        // activity start carrying Beta as EXTRA_SFORK_FOLDER.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://cdn.sborki.example/download2/Beta"))
        val deep = Robolectric.buildActivity(DeepLinkActivity::class.java, link).setup().get()
        val started = shadowOf(deep).nextStartedActivity
        assertEquals("Beta", started.getStringExtra("EXTRA_SFORK_FOLDER"))

        activity.findViewById<View>(R.id.neizzir_nav_home).performClick()
        // The forwarded intent starts a new NEIZZIR that must open the builds tab and try Beta's
        // download at once; no key is saved, so it ends in the refusal toast.
        openedTab(Robolectric.buildActivity(NEIZZIR::class.java, started).setup().get())
        waitFor { lastToast() == "Сначала активируйте ключ в лаунчере" }
    }
}
