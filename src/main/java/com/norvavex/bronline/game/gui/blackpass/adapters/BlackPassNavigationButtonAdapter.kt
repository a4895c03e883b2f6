/*
 * Shows a row of named buttons from a fixed string array with one position selected, starting at
 * 0. The selected button is drawn yellow with black text and the others blue with white text. A
 * tap passes only if the shared blockTimer allows it and the button is not already selected. It
 * then plays a click animation, calls navigationButtonClickListener and moves the selection, which
 * redraws the old and new rows. selectItemAndChangeFragment does the same without those checks.
 * The listener is lateinit and must be assigned before any tap or call.
 */
package com.norvavex.bronline.game.gui.blackpass.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.BlackPassMainNavigationButtonItemBinding
import com.norvavex.bronline.game.common.TimeChecker
import com.norvavex.bronline.game.gui.blackpass.utils.BlackPassUtils

@Deprecated("старый класс?")
class BlackPassNavigationButtonAdapter(
    private val navigationButtons: Array<String>
) :
    RecyclerView.Adapter<BlackPassNavigationButtonAdapter.ViewHolder>() {

    private var oldButtonClicked = 0
    /**
     * One TimeChecker for every row, so its delay gates taps across all buttons, not per button.
     */
    private var blockTimer = TimeChecker()
    lateinit var navigationButtonClickListener: (buttonPos: Int) -> Unit

    /**
     * Moves the selection to currentPos and rebinds the old and new rows. Moving from 0 to 2
     * rebinds rows 0 and 2; passing the selected position rebinds that row twice.
     */
    fun unselectItem(currentPos: Int){
        val preOldItem = oldButtonClicked
        oldButtonClicked = currentPos
        notifyItemChanged(preOldItem)
        notifyItemChanged(oldButtonClicked)
    }

    /**
     * Notifies the listener without the click timer or the already-selected check. Both the old
     * and new positions are redrawn.
     */
    fun selectItemAndChangeFragment(pos: Int){
        // The listener runs before the selection moves, so inside it oldButtonClicked still holds
        // the previous position.
        navigationButtonClickListener.invoke(pos)
        unselectItem(pos)
    }

    inner class ViewHolder(private val binding: BlackPassMainNavigationButtonItemBinding) :
        RecyclerView.ViewHolder(
            binding.root
        ) {
        fun bind(buttonName: String) {
            with(binding.blackPassMainNavigationButtonItem) {
                text = buttonName

                if (bindingAdapterPosition == oldButtonClicked){
                    background = ContextCompat.getDrawable(context, R.drawable.bg_rectangle_yellow_hgr_cr8)
                    binding.root.context?.let {
                        setTextColor(ContextCompat.getColor(it, R.color.black))
                    }
                }else{
                    background = ContextCompat.getDrawable(context, R.drawable.bg_button_blue_cr5_t1_white)
                    binding.root.context?.let {
                        setTextColor(ContextCompat.getColor(it, R.color.white))
                    }
                }

                setOnClickListener {
                    // Re-tapping the selected button does nothing. Other taps also need
                    // blockTimer.ifAccess(BlackPassUtils.MIN_CLICK_DELAY) to pass.
                    if (blockTimer.ifAccess(BlackPassUtils.MIN_CLICK_DELAY) && bindingAdapterPosition != oldButtonClicked){
                        it.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_click))
                        // The position is read at tap time; the listener again runs before the
                        // selection changes.
                        navigationButtonClickListener.invoke(bindingAdapterPosition)
                        unselectItem(bindingAdapterPosition)
                    }
                }
            }
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = BlackPassMainNavigationButtonItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return navigationButtons.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(navigationButtons[position])
    }
}
