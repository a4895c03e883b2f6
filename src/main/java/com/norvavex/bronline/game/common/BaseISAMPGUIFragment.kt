/*
 * Base of the binding-based screens that GUIManager opens by GUI id. initViews is sealed to call
 * initViewsISAMPGUI, and jsonObj parses the arguments that GUIManager stored, again on each read.
 * Closing removes the fragment tagged with getGuiId through GUIManager; telling the engine is a
 * separate call.
 */
package com.norvavex.bronline.game.common

import androidx.viewbinding.ViewBinding
import com.norvavex.bronline.game.GUIManager
import org.json.JSONObject

/**
 * A GUI screen that the engine opens through [GUIManager] by its GUI id: it gets the opening JSON
 * as [jsonObj] and the later packets through [onPacketIncoming].
 */
abstract class BaseISAMPGUIFragment<VB : ViewBinding> : BaseFragment<VB>() {

    /** The JSON of the packet that opened this screen. */
    val jsonObj: JSONObject?
        get() = arguments?.getString(GUIManager.KEY_JSON)?.let(::JSONObject)

    abstract fun initViewsISAMPGUI()

    /**
     * Being final, this means subclasses set up their views only in initViewsISAMPGUI.
     */
    final override fun initViews() = initViewsISAMPGUI()

    abstract fun onPacketIncoming(json: JSONObject?)

    abstract fun getGuiId(): Int

    abstract fun newBackPress()

    open fun isShowingGui(): Boolean = isVisible

    /** Closing asked by the engine. */
    open fun close(json: JSONObject?) = closeFragment()

    /**
     * getGuiId must match the id GUIManager opened the screen under, or no fragment is found to
     * remove.
     */
    fun closeFragment() = GUIManager.getInstance().closeFragment(getGuiId())
}
