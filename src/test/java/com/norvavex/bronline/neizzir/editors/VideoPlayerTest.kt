package com.norvavex.bronline.neizzir.editors

import android.app.Activity
import androidx.media3.ui.PlayerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.norvavex.bronline.neizzir.video.VideoPlayerActivity
import com.norvavex.bronline.neizzir.video.VideoPlayerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    @get:Rule val temp = TemporaryFolder()
    private var stub: StubServer? = null

    @After fun stop() {
        stub?.stop()
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
    }

    @Test
    fun videoScreenPlaysTheContentServersFileAndCloses() {
        val root = temp.newFolder("root")
        File(root, "video").mkdirs()
        File(root, "video/guide.mp4").writeBytes(ByteArray(64))
        stub = StubServer.start(root, 0)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        NetworkRuntime.initialize(host.applicationContext)
        System.setProperty(NetworkRuntime.STUB_PROPERTY, stub!!.url())

        VideoPlayerManager.showVideo(host, "guide")
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        val playerView = activity.findViewById<PlayerView>(R.id.neizzir_video_player)
        waitUntil { playerView.player != null }
        val uri = playerView.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertEquals(stub!!.url().trimEnd('/') + "/video/guide.mp4", uri)

        activity.findViewById<android.view.View>(R.id.neizzir_video_close).performClick()
        assertEquals(true, activity.isFinishing)
    }
}
