/*
 * Slides a top panel up when the list is scrolled down far enough and slides it back when the list
 * is scrolled up, leaving a thin strip of the panel in view. Scroll distances are summed
 * separately for each direction, and the sums are reset when the direction changes or the panel
 * moves. The panel moves once a sum passes a third of the panel height. Each time the panel moves,
 * the list's top is re-anchored, either below the divider or to the parent top with a margin.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.ui

import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ScrollHideShowHelper(
    private val topCard: View,
    private val divider: View,
    private val recyclerView: RecyclerView,
    private val visiblePartDp: Int = 10
) {
    /**
     * While isAnimating is true, scroll events are ignored and no new slide starts; it is cleared
     * when the card's slide animation ends.
     */
    private var isPanelVisible = true
    private var accumulatedScrollDown = 0
    private var accumulatedScrollUp = 0
    private var isAnimating = false
    private var panelHeight = 0
    private var scrollThreshold = 0

    fun setup() {
        // Posted so the heights are read after the views are laid out; until then panelHeight and
        // scrollThreshold stay 0.
        topCard.post {
            panelHeight = topCard.height + divider.height
            // For example, a 240 px card and a 3 px divider give a 243 px panel and an 81 px
            // threshold.
            scrollThreshold = (panelHeight / 3)
            // The list must be a direct child of a ConstraintLayout, or this cast throws.
            val layoutParams = recyclerView.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToTop = divider.id
            layoutParams.topMargin = 0
            recyclerView.layoutParams = layoutParams
        }
        setupSmoothScrollListener()
    }

    private fun setupSmoothScrollListener() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (isAnimating) return

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                // At the very top of the list the panel is shown if it is hidden, and both sums
                // are cleared whatever the scroll direction.
                if (firstVisibleItemPosition == 0) {
                    if (!isPanelVisible) showPanel()
                    accumulatedScrollDown = 0
                    accumulatedScrollUp = 0
                    return
                }

                if (dy > 0) {
                    accumulatedScrollDown += dy
                    accumulatedScrollUp = 0

                    if (isPanelVisible && accumulatedScrollDown > scrollThreshold) {
                        hidePanel()
                    }
                } else if (dy < 0) {
                    accumulatedScrollUp += Math.abs(dy)
                    accumulatedScrollDown = 0

                    if (!isPanelVisible && accumulatedScrollUp > scrollThreshold) {
                        showPanel()
                    }
                }
            }
        })
    }

    private fun hidePanel() {
        if (!isPanelVisible || isAnimating) return
        isAnimating = true
        isPanelVisible = false

        // With a 243 px panel, 10 dp and density 3, the card moves up 243 minus 30, that is 213
        // px, leaving 30 px showing.
        val hideDistance = panelHeight - visiblePartDp.dpToPx()

        topCard.animate().translationY(-hideDistance.toFloat()).setDuration(300).withEndAction {
            isAnimating = false
        }.start()
        divider.animate().alpha(0f).setDuration(300).start()

        val layoutParams = recyclerView.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        // The list's top then sits below the parent top by the same height as the strip still
        // showing.
        layoutParams.topMargin = visiblePartDp.dpToPx()
        recyclerView.layoutParams = layoutParams

        accumulatedScrollDown = 0
        accumulatedScrollUp = 0
    }

    private fun showPanel() {
        if (isPanelVisible || isAnimating) return
        isAnimating = true
        isPanelVisible = true

        topCard.animate().translationY(0f).setDuration(300).withEndAction {
            isAnimating = false
        }.start()
        divider.animate().alpha(1f).setDuration(300).start()

        val layoutParams = recyclerView.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.topToTop = divider.id
        layoutParams.topMargin = 0
        recyclerView.layoutParams = layoutParams

        accumulatedScrollDown = 0
        accumulatedScrollUp = 0
    }

    private fun Int.dpToPx(): Int = (this * topCard.resources.displayMetrics.density).toInt()

    fun isVisible(): Boolean = isPanelVisible
}
