/*
 * View and context helpers: finding the lifecycle owner behind a wrapped context, margins, dp
 * sizes, a one-shot layout callback and an animated click listener debounced through TimeChecker.
 */
package com.norvavex.bronline.game.core.extension

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.lifecycle.LifecycleOwner
import com.norvavex.bronline.R
import com.norvavex.bronline.game.common.TimeChecker

/** The lifecycle owner (activity) behind this context, if any. */
fun Context.lifecycleOwner(): LifecycleOwner? {
    // Walks the chain of base contexts, because a view's context is often a wrapper around the
    // activity. Returns null at the first context that is not a wrapper.
    var context: Context? = this
    while (context != null) {
        if (context is LifecycleOwner) return context
        context = (context as? ContextWrapper)?.baseContext
    }
    return null
}

fun ImageView.loadImage(@DrawableRes image: Int) = setImageResource(image)

fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    // Views whose layout params can't hold margins are left untouched. A null argument keeps that
    // side's current margin.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left ?: params.leftMargin, top ?: params.topMargin, right ?: params.rightMargin, bottom ?: params.bottomMargin)
    // Reassigning layoutParams requests a new layout, so the margins take effect.
    layoutParams = params
}

/** This many dp, in pixels. */
val Int.toDp: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

/** Runs [block] once, on the next layout of this view (when its size is known). */
fun View.addViewObserver(block: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener is removed before block runs, so a layout that block triggers doesn't
            // run it again.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            block()
        }
    })
}

/** Plays the click animation and runs [action]; taps closer than [DEBOUNCE_MILLIS] are ignored. */
fun View.setOnDebounceAndAnimateClickListener(action: (View) -> Unit) {
    // Each listener gets its own TimeChecker, so views are debounced separately and a refused tap
    // neither animates nor acts.
    val timeChecker = TimeChecker()
    setOnClickListener { view ->
        if (timeChecker.ifAccess(DEBOUNCE_MILLIS)) {
            view.startAnimation(AnimationUtils.loadAnimation(view.context, R.anim.button_click))
            action(view)
        }
    }
}

private const val DEBOUNCE_MILLIS = 400L
