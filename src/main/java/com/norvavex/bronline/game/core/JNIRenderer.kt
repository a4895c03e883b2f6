/*
 * Drives a GL surface by forwarding frame, resize and surface-creation callbacks into native code
 * through JNILib and KolsonLibrary. Construction initializes native rendering from the real
 * display size and density, and the frame and resize callbacks do nothing unless that succeeded.
 * Three flags in the companion are shared by every instance in the process. The first surface
 * creation picks a texture folder, and any later creation is treated as a lost GL context, which
 * stops drawing and restarts the app.
 */
package com.norvavex.bronline.game.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.WindowManager
import com.norvavex.bronline.game.core.utils.EventContextProvider
import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.norvavex.bronline.game.core.utils.crashlyticsRecordNewException
import com.norvavex.bronline.launcher.viewmodel.MainActivityViewModel
import com.norvavex.bronline.neizzir.KolsonLibrary
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.system.exitProcess

class JNIRenderer(
    val mainActivityViewModel: MainActivityViewModel?,
    val activity: Activity,
) : GLSurfaceView.Renderer {

    /**
     * Companion fields outlive any one renderer, so a renderer built later in the same process
     * still sees a surface as already created.
     */
    companion object {
        private var initialized = false
        private var wasSurfaceCreated = false
        private var GLContextLost = false
    }

    init {
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        // getRealMetrics reports the full display including system bars, so native code gets the
        // physical pixel size.
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)

        initialized = JNILib.initRender(
            displayMetrics.widthPixels,
            displayMetrics.heightPixels,
            displayMetrics.densityDpi,
            displayMetrics.density
        )
    }

    /**
     * Starts the package's launch activity in a fresh task and then kills this process. If that
     * throws, it only logs, and GLContextLost stays set, so frames remain skipped.
     */
    private fun triggerCleanRestart() {
        try {
            val context = JNIActivity.getContext()
            val pm: PackageManager = context.packageManager
            val mStartActivity = pm.getLaunchIntentForPackage(context.packageName)
            val mainIntent = Intent.makeRestartActivityTask(mStartActivity?.component)
            context.startActivity(mainIntent)
            exitProcess(0)
        } catch (e : Exception) {
            crashlyticsLog("Was not able to restart application: $e", "GL_RENDERER_TAG")
        }
    }

    override fun onDrawFrame(gl: GL10) {
        // Once the context is treated as lost, frames are skipped until the restart ends the
        // process.
        if (!initialized || GLContextLost) {
            return
        }

        JNILib.step()
        KolsonLibrary.renderFrame();
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        if (!initialized) {
            return
        }

        JNILib.resize(width, height)
        KolsonLibrary.updateRenderScreen(width, height)
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        EventContextProvider.setGraphics(
            GLES20.glGetString(GLES20.GL_VENDOR),
            GLES20.glGetString(GLES20.GL_RENDERER),
            GLES20.glGetString(GLES20.GL_VERSION)
        )

        if (wasSurfaceCreated) {
            crashlyticsLog(
                "onSurfaceCreated was called again. Seems GL context was lost. App will be restarted",
                "GL_RENDERER_TAG"
            )

            // The restart runs on the main looper, while this callback returns at once on the GL
            // thread.
            Handler(Looper.getMainLooper()).post { triggerCleanRestart() }
            GLContextLost = true
            return
        }

        val glExtensions = GLES20.glGetString(GLES20.GL_EXTENSIONS)
        crashlyticsLog("onSurfaceCreated with GL extensions: $glExtensions", "GL_RENDERER_TAG")

        // This check only reports a problem and is not fatal: rendering continues when none of the
        // four framebuffer-fetch or pixel-local-storage extensions is listed, and a null extension
        // string reports nothing.
        if (glExtensions != null &&
            (!glExtensions.contains("GL_ARM_shader_framebuffer_fetch") &&
                    !glExtensions.contains("GL_EXT_shader_pixel_local_storage2") &&
                    !glExtensions.contains("GL_EXT_shader_pixel_local_storage") &&
                    !glExtensions.contains("GL_EXT_shader_framebuffer_fetch"))
        ) {
            Throwable(
                "GL_EXTENSIONS is null or GL_ARM_shader_framebuffer_fetch " +
                        "or GL_EXT_shader_pixel_local_storage2 or GL_EXT_shader_pixel_local_storage " +
                        "or GL_EXT_shader_framebuffer_fetch not supported!"
            ).toString().let { crashlyticsRecordNewException(it) }
        }

        // For example, an extension string containing GL_KHR_texture_compression_astc_ldr gives
        // "astc"; a null string, or one without that extension, gives "etc2".
        val architectureFolder = if (glExtensions?.contains("GL_KHR_texture_compression_astc_ldr") == true) "astc" else "etc2"
        crashlyticsLog(
            "Architecture Folder: $architectureFolder",
            "GL_RENDERER_TAG"
        )
        this.mainActivityViewModel?.setCurrentArchitectureFolder(architectureFolder)
        // Set last, so only a first creation that got this far counts; the next call to this
        // method takes the restart branch.
        wasSurfaceCreated = true
    }
}
