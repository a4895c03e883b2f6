/*
 * Opens VideoPlayerActivity through VideoPlayerManager.showVideo against a StubServer that serves
 * a temporary folder. showVideo only starts an intent, so each test takes the recorded intent from
 * the host and builds the player activity with it. The first test checks that a bare name plays
 * video/<name>.mp4 from the server and that close finishes the activity. The second shows a PNG
 * from the same folder and checks pinch zoom and tap reset on the image matrix.
 */
package com.norvavex.bronline.neizzir.editors

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.MotionEvent
import android.widget.ImageView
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
    /**
     * A fresh folder for each test, which the stub server serves as its root.
     */
    @get:Rule val temp = TemporaryFolder()
    private var stub: StubServer? = null

    /**
     * Runs after every test, so the server is stopped and the property cleared even when an
     * assertion failed.
     */
    @After fun stop() {
        stub?.stop()
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
    }

    @Test
    fun videoScreenPlaysTheContentServersFileAndCloses() {
        val root = temp.newFolder("root")
        File(root, "video").mkdirs()
        // 64 zero bytes, because the test checks only which URI the player is given and never the
        // playback.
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
        // The media URI is the server root without its trailing slash plus /video/guide.mp4, so
        // .mp4 is added to the bare name guide.
        assertEquals(stub!!.url().trimEnd('/') + "/video/guide.mp4", uri)

        activity.findViewById<android.view.View>(R.id.neizzir_video_close).performClick()
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun pinchZoomsTheImageUpToItsScaleAndATapResetsIt() {
        val root = temp.newFolder("root")
        File(root, "video").mkdirs()
        File(root, "video/map.png").outputStream().use { Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        stub = StubServer.start(root, 0)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        NetworkRuntime.initialize(host.applicationContext)
        System.setProperty(NetworkRuntime.STUB_PROPERTY, stub!!.url())

        VideoPlayerManager.showVideo(host, "map.png")
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val image = activity.findViewById<ImageView>(R.id.neizzir_image_viewer)
        // The image has loaded once the view switches to the MATRIX scale type, which the pinch
        // and the tap then change.
        waitUntil { image.scaleType == ImageView.ScaleType.MATRIX }

        // Two fingers 100 px apart spread to 350 px, a 3.5x zoom, then past the 4x limit, which keeps 3.5x.
        fun touch(action: Int, vararg xs: Float) {
            val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it } }
            val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 100f } }
            // Every pointer has y 100, so the spread is the difference in x; each pointer's id is
            // its index.
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        touch(MotionEvent.ACTION_DOWN, 100f)
        // The second finger goes down at 200, so the fingers start 100 px apart.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 200f)
        // Spreads of 150, 250, 350 and 450 px. The move to 450 would give 4.5x, so it is not
        // applied and the scale stays at the last allowed one.
        for (x in listOf(250f, 350f, 450f, 550f)) touch(MotionEvent.ACTION_MOVE, 100f, x)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 550f)
        touch(MotionEvent.ACTION_UP, 100f)
        val values = FloatArray(9).also { image.imageMatrix.getValues(it) }
        assertEquals(3.5f, values[Matrix.MSCALE_X], 1e-3f)

        touch(MotionEvent.ACTION_DOWN, 300f)
        // A single tap with no movement puts the matrix back to identity.
        touch(MotionEvent.ACTION_UP, 300f)
        assertTrue(image.imageMatrix.isIdentity)
    }
}
