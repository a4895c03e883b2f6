/*
 * Routes GUI traffic between the native engine and the screens shown in the attached JNIActivity.
 * A packet may arrive on any thread, so it is posted to the main thread, where it reaches the
 * screen already open under the tag gui_<id> or makes a new one from the screens map, with the
 * packet's JSON in its arguments. attach and detach set the one activity that all screen work
 * uses, and with none attached, packets and close requests are dropped. JSON from screens and
 * close notices go straight to JNILib, and back presses go to the most recently added screen.
 */
package com.norvavex.bronline.game

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.norvavex.bronline.game.common.BaseISAMPGUIFragment
import com.norvavex.bronline.game.common.BaseISAMPGUIFragmentCompose
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.JNILib
import com.norvavex.bronline.game.gui.blackPassBanner.GUIBlackPassBanner
import com.norvavex.bronline.game.gui.centralmarket.forcustomer.GUICentralMarketForCustomer
import com.norvavex.bronline.game.gui.centralmarket.forowner.GUICentralMarketForOwner
import com.norvavex.bronline.game.gui.craftsystem.GUICraftSystem
import com.norvavex.bronline.game.gui.christmastree.ChristmasTreeActionWithJSON
import com.norvavex.bronline.game.gui.christmastree.ChristmasTreeGuiFragment
import com.norvavex.bronline.game.gui.minigameevents.GUIMiniGameEvents
import com.norvavex.bronline.game.gui.videoPlayer.VideoPlayerFragment
import org.json.JSONObject

/**
 * The channel between the game engine and the GUI screens: packets come in by GUI id and open or
 * update their screen in [JNIActivity]; the screens' JSON goes back to the engine.
 */
class GUIManager private constructor() {

    /**
     * All fragment transactions happen in posted blocks on this main-thread handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * attach replaces this reference; detach clears it only for the same instance, so a late
     * detach from an old activity keeps the newer one.
     */
    private var activity: JNIActivity? = null

    /** The GUI screens the engine can open, by GUI id; each screen joins as it comes into the build. */
    private val screens: Map<Int, () -> Fragment> = mapOf(
        30 to ::GUIMiniGameEvents,
        35 to ::GUIBlackPassBanner,
        49 to ::GUICraftSystem,
        ChristmasTreeActionWithJSON.GUI_ID to ::ChristmasTreeGuiFragment,
        53 to ::GUICentralMarketForOwner,
        54 to ::GUICentralMarketForCustomer,
        61 to ::VideoPlayerFragment,
    )

    fun attach(activity: JNIActivity) {
        this.activity = activity
    }

    fun detach(activity: JNIActivity) {
        if (this.activity === activity) this.activity = null
    }

    /** A packet from the engine (any thread): it reaches its open screen, or opens it. */
    fun onPacketIncoming(guiId: Int, json: JSONObject) {
        mainHandler.post {
            // The activity is read when the block runs, not when it is posted, so a packet that
            // comes before attach or after detach is dropped.
            val host = activity ?: return@post
            if (guiId == GUI_NOTIFICATION) {
                // A notification never opens a screen; it shows the i field, or an empty text when
                // the field is missing.
                Toast.makeText(host, json.optString("i"), Toast.LENGTH_LONG).show()
                return@post
            }
            // e.g. GUI id 49 is looked up under the tag gui_49.
            when (val open = host.supportFragmentManager.findFragmentByTag(tag(guiId))) {
                is BaseISAMPGUIFragment<*> -> open.onPacketIncoming(json)
                is BaseISAMPGUIFragmentCompose<*, *> -> open.onPacketIncoming(json)
                else -> screens[guiId]?.invoke()?.let { screen ->
                    screen.arguments = Bundle().apply { putString(KEY_JSON, json.toString()) }
                    host.supportFragmentManager.beginTransaction()
                        .add(host.parentLayout.id, screen, tag(guiId))
                        .commitAllowingStateLoss()
                }
            }
        }
    }

    /** A screen's JSON, sent to the engine under its GUI id. */
    fun sendJsonData(guiId: Int, json: JSONObject) {
        JNILib.sendJsonData(guiId, json.toString())
    }

    /** Tells the engine that the screen of this GUI id has closed. */
    fun notifyGUIClosed(guiId: Int, json: JSONObject?) {
        // A null JSON is passed on as null.
        JNILib.notifyGUIClosed(guiId, json?.toString())
    }

    fun closeFragment(guiId: Int) {
        // Without an attached activity, or with no screen under the tag, nothing happens.
        val manager = activity?.supportFragmentManager ?: return
        manager.findFragmentByTag(tag(guiId))?.let {
            manager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
    }

    /** Back press goes to the screen on top. */
    fun onBackPressed() {
        // Fragments are searched from the end, so the most recently added gui_ screen gets the
        // back press; other fragments are ignored.
        when (val top = activity?.supportFragmentManager?.fragments?.lastOrNull { it.tag?.startsWith(TAG_PREFIX) == true }) {
            is BaseISAMPGUIFragment<*> -> top.newBackPress()
            is BaseISAMPGUIFragmentCompose<*, *> -> top.newBackPress()
        }
    }

    private fun tag(guiId: Int) = TAG_PREFIX + guiId

    companion object {
        const val GUI_NOTIFICATION = 13
        const val KEY_JSON = "gui_json"
        private const val TAG_PREFIX = "gui_"
        /**
         * The instance is made on the first getInstance call; Kotlin's default lazy is
         * synchronized, so all threads share one instance.
         */
        private val shared by lazy { GUIManager() }

        /**
         * JvmStatic lets Java call GUIManager.getInstance() without the Companion.
         */
        @JvmStatic
        fun getInstance() = shared
    }
}
