/*
 * Hosts the game. onCreate wires the layout, the GLES 3 surface and its renderer, native touch
 * handling and the GUI manager, and stores itself as the static instance that getContext returns.
 * Lifecycle calls are forwarded to the GL surface. onDestroy detaches from the GUI manager and
 * clears the instance only if it still points here. The activity's default factory also builds
 * JNIActivityViewModel with its two API clients; fragments reach it through activityViewModels.
 */
package com.norvavex.bronline.game.core

import android.opengl.GLSurfaceView
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.norvavex.bronline.databinding.ActivityJniBinding
import com.norvavex.bronline.game.GUIManager
import com.norvavex.bronline.game.core.viewModel.JNIActivityViewModel
import com.norvavex.bronline.game.core.viewModel.JNIActivityViewModel_Factory
import com.norvavex.bronline.launcher.network.Api
import com.norvavex.bronline.launcher.viewmodel.MainActivityViewModel
import com.norvavex.bronline.neizzir.KolsonCustomBridge
import com.norvavex.bronline.neizzir.KolsonMultiTouch

/**
 * The game activity: it hosts the game engine (drawn by [JNIRenderer] on its surface) and, in
 * [parentLayout], the GUI screens that the engine opens through [GUIManager].
 */
class JNIActivity : AppCompatActivity() {

    lateinit var parentLayout: FrameLayout
    private lateinit var gameSurface: GLSurfaceView
    private val mainActivityViewModel: MainActivityViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any other setup, so getContext works from here on. A newer activity
        // overwrites it.
        instance = this
        val binding = ActivityJniBinding.inflate(layoutInflater)
        setContentView(binding.root)
        parentLayout = binding.parentLayout
        KolsonCustomBridge.initialize(this)
        gameSurface = binding.gameSurface.apply {
            // The client version has to be set before setRenderer, because GLSurfaceView refuses
            // it once the render thread exists.
            setEGLContextClientVersion(GLES_VERSION)
            setRenderer(JNIRenderer(mainActivityViewModel, this@JNIActivity))
        }
        // The native library takes the surface's touches (the kolson overlay is drawn on it).
        KolsonMultiTouch.install(gameSurface)
        // parentLayout is already assigned above, so the GUI manager has the container it places
        // screens in.
        GUIManager.getInstance().attach(this)
        // Back goes to the GUI screen on top, which decides itself whether it closes.
        onBackPressedDispatcher.addCallback(this) { GUIManager.getInstance().onBackPressed() }
    }

    /** The game screens share the catalogues' view model, made here with its two servers. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() {
            // A new factory object is built on each read. The ViewModelStore still keeps a single
            // JNIActivityViewModel per activity, so Api.main() and Api.backup() are only used when
            // that model is first created. Every other class falls back to the activity's normal
            // factory.
            val base = super.defaultViewModelProviderFactory
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                    if (modelClass == JNIActivityViewModel::class.java) {
                        modelClass.cast(JNIActivityViewModel_Factory.newInstance(Api.main(), Api.backup()))!!
                    } else {
                        base.create(modelClass, extras)
                    }
            }
        }

    override fun onResume() {
        super.onResume()
        gameSurface.onResume()
    }

    override fun onPause() {
        // The surface is paused before super.onPause, the reverse of onResume, so the render
        // thread stops while the activity is still resumed.
        gameSurface.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        GUIManager.getInstance().detach(this)
        // Cleared only if it still points here. If a newer activity was created before this one is
        // destroyed, as on recreation, that activity's reference stays.
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        private const val GLES_VERSION = 3
        private var instance: JNIActivity? = null

        /** The running game activity; the GUI screens are only shown while it runs. */
        @JvmStatic
        fun getContext(): JNIActivity = checkNotNull(instance) { "JNIActivity is not running" }
    }
}
