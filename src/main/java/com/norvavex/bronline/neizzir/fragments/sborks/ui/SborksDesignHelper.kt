/*
 * Styles and animates a two-tab header and a search box. It sets the starting look of the tabs,
 * switches them with short fades and colour animations on click, and shows or hides a clear button
 * as the query changes. setupTabs and setupSearch attach the listeners once, and the other
 * functions run the animations when those listeners or the watcher class call them. No state is
 * kept here: each tab's current look is read back from its background and text colour.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.norvavex.bronline.R

class SborksDesignHelper {
    companion object {
        private const val COLOR_ACCENT = "#00E5CC"
        private const val COLOR_INACTIVE = "#666666"
        private const val COLOR_TEXT_ACTIVE = "#FFFFFF"
        private const val COLOR_TEXT_ACTIVE_DARK = "#0A0A0F"

        fun setupTabs(tabAll: TextView, tabMy: TextView, context: Context, initialTabIndex: Int, onTabSelected: (Int) -> Unit) {
            updateTabStyle(tabAll, initialTabIndex == 0, context)
            updateTabStyle(tabMy, initialTabIndex == 1, context)
            tabAll.setOnClickListener {
                // A tab counts as already selected only when it has a background and its text
                // already has the dark active colour; clicking it then does nothing, and the
                // callback is not called.
                if (tabAll.background == null || tabAll.currentTextColor != Color.parseColor(COLOR_TEXT_ACTIVE_DARK)) {
                    animateTabSwitch(tabAll, tabMy, context)
                    onTabSelected(0)
                }
            }
            tabMy.setOnClickListener {
                if (tabMy.background == null || tabMy.currentTextColor != Color.parseColor(COLOR_TEXT_ACTIVE_DARK)) {
                    animateTabSwitch(tabMy, tabAll, context)
                    onTabSelected(1)
                }
            }
        }

        private fun updateTabStyle(tab: TextView, isSelected: Boolean, context: Context) {
            if (isSelected) {
                // Sets the look at once, without animation, for the initial tab index; any index
                // other than 0 or 1 leaves both tabs inactive.
                tab.background = ContextCompat.getDrawable(context, R.drawable.neizzir20_tab_active)
                tab.setTextColor(Color.parseColor(COLOR_TEXT_ACTIVE_DARK))
            } else {
                tab.background = null
                tab.setTextColor(Color.parseColor(COLOR_INACTIVE))
            }
        }

        private fun animateTabSwitch(activeTab: TextView, inactiveTab: TextView, context: Context) {
            activeTab.background = ContextCompat.getDrawable(context, R.drawable.neizzir20_tab_active)
            activeTab.alpha = 0f
            activeTab.animate().alpha(1f).setDuration(200).setInterpolator(DecelerateInterpolator()).start()
            // Each colour animation starts from the current text colour, so a switch that
            // interrupts an earlier one continues from the colour already shown.
            ValueAnimator.ofObject(ArgbEvaluator(), activeTab.currentTextColor, Color.parseColor(COLOR_TEXT_ACTIVE_DARK)).apply {
                duration = 200
                addUpdateListener { activeTab.setTextColor(it.animatedValue as Int) }
            }.start()
            // The old tab loses its background at once, and only its text colour fades to grey.
            inactiveTab.background = null
            ValueAnimator.ofObject(ArgbEvaluator(), inactiveTab.currentTextColor, Color.parseColor(COLOR_INACTIVE)).apply {
                duration = 200
                addUpdateListener { inactiveTab.setTextColor(it.animatedValue as Int) }
            }.start()
        }

        fun setupSearch(editText: EditText, clearButton: ImageView, onSearchChanged: (String) -> Unit) {
            editText.addTextChangedListener(SborksSearchTextWatcher(clearButton, onSearchChanged))
            clearButton.setOnClickListener {
                // Clearing the text triggers the watcher, which hides this button and reports an
                // empty query.
                editText.text.clear()
                editText.clearFocus()
            }
        }

        fun animateClearButton(button: ImageView, show: Boolean) {
            when {
                // Acts only when the visibility has to change, so repeated calls with the same
                // flag start no new animation.
                show && button.visibility != View.VISIBLE -> {
                    button.visibility = View.VISIBLE
                    button.alpha = 0f
                    button.animate().alpha(1f).setDuration(150).start()
                }
                !show && button.visibility == View.VISIBLE -> {
                    button.animate().alpha(0f).setDuration(150).withEndAction { button.visibility = View.GONE }.start()
                }
            }
        }

        fun fadeIn(view: View, duration: Long = 250) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(duration).setInterpolator(DecelerateInterpolator()).start()
        }

        fun fadeOut(view: View, duration: Long = 250) {
            view.animate().alpha(0f).setDuration(duration).setInterpolator(DecelerateInterpolator()).withEndAction {
                view.visibility = View.GONE
                // Alpha is reset so the view is fully opaque if it is later made visible without
                // fadeIn.
                view.alpha = 1f
            }.start()
        }
    }
}
