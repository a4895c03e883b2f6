/*
 * Holds a screen's view binding for exactly its view's lifetime: onCreateView takes the binding
 * from getViewBinding, onViewCreated then runs initViews, and onDestroyView drops it. Subclasses
 * must touch binding only between those calls. The View extensions give buttons a click animation
 * that delays the action, and an enabled or dimmed look.
 */
package com.norvavex.bronline.game.common

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.norvavex.bronline.R

/** A game screen made from a view binding: [getViewBinding] makes the views, [initViews] fills them. */
abstract class BaseFragment<VB : ViewBinding> : Fragment() {

    private var _binding: VB? = null
    /**
     * This throws IllegalStateException before onCreateView or after onDestroyView.
     */
    val binding: VB get() = checkNotNull(_binding) { "binding is used outside the view's lifetime" }

    abstract fun getViewBinding(): VB

    abstract fun initViews()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The subclass builds the binding without the inflater or container given here.
        _binding = getViewBinding()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /** Plays the click animation and runs [action] once it has played; taps meanwhile are ignored. */
    fun View.setOnClickListenerWithAnimAndDelay(action: () -> Unit) {
        setOnClickListener { view ->
            val anim = AnimationUtils.loadAnimation(view.context, R.anim.button_click)
            // The view stays unclickable for the animation's duration, so a double tap runs the
            // action once; e.g. with a duration of 200 ms, the action runs 200 ms after the tap.
            view.isClickable = false
            view.startAnimation(anim)
            view.postDelayed({
                view.isClickable = true
                action()
            }, anim.duration)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun View.setButtonActive(activity: Activity) {
        isEnabled = true
        alpha = 1f
    }

    @Suppress("UNUSED_PARAMETER")
    fun View.setButtonInactive(activity: Activity) {
        // The activity is not used; an inactive button is disabled and drawn at half opacity.
        isEnabled = false
        alpha = INACTIVE_ALPHA
    }

    private companion object {
        const val INACTIVE_ALPHA = 0.5f
    }
}
