package com.norvavex.bronline.game.core

import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import com.norvavex.bronline.databinding.ActivityJniBinding
import com.norvavex.bronline.game.GUIManager

/**
 * The game activity: it hosts the game engine and, in [parentLayout], the GUI screens that the
 * engine opens through [GUIManager].
 */
class JNIActivity : AppCompatActivity() {

    lateinit var parentLayout: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        val binding = ActivityJniBinding.inflate(layoutInflater)
        setContentView(binding.root)
        parentLayout = binding.parentLayout
        GUIManager.getInstance().attach(this)
        // Back goes to the GUI screen on top, which decides itself whether it closes.
        onBackPressedDispatcher.addCallback(this) { GUIManager.getInstance().onBackPressed() }
    }

    override fun onDestroy() {
        GUIManager.getInstance().detach(this)
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        private var instance: JNIActivity? = null

        /** The running game activity; the GUI screens are only shown while it runs. */
        @JvmStatic
        fun getContext(): JNIActivity = checkNotNull(instance) { "JNIActivity is not running" }
    }
}
