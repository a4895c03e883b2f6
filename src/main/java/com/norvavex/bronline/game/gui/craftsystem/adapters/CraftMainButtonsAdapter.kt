/*
 * Displays the craft screen's main category buttons in a RecyclerView and keeps one of them
 * highlighted. updateButtonStatus flips the isClicked flags and asks for rebinds; on rebind a
 * clicked button gets the white_15 background and reports its title to the GUICraftSystem root as
 * the open directory. Taps are throttled through the root's shared blockTimer before the directory
 * click goes out through CraftSystemActionWithJSON.
 */
package com.norvavex.bronline.game.gui.craftsystem.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.CraftMainButtonItemBinding
import com.norvavex.bronline.game.gui.craftsystem.Const
import com.norvavex.bronline.game.gui.craftsystem.GUICraftSystem
import com.norvavex.bronline.game.gui.craftsystem.data.CraftMainButtonsObj
import com.norvavex.bronline.game.gui.craftsystem.network.CraftSystemActionWithJSON

@Deprecated(message = "Старая реализация")
class CraftMainButtonsAdapter(
    private val mainRoot: GUICraftSystem,
    private val mainButtons: List<CraftMainButtonsObj>,
    private val actionWithJSON: CraftSystemActionWithJSON?,
) : RecyclerView.Adapter<CraftMainButtonsAdapter.ViewHolder>() {

    /**
     * Index of the highlighted button, starting at the car button; its flag is cleared when a
     * different position is chosen.
     */
    private var oldCheckedPosition = Const.MAIN_BUTTON_CAR

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewHolder = CraftMainButtonItemBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)

        return ViewHolder(viewHolder)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mainButtons[position])
    }

    override fun getItemCount() = mainButtons.size

    /**
     * Marks position as clicked, clears the previous one and notifies both rows so bind redraws
     * them; a position at or past the list size is ignored. Example: old 0, new 2 sets the flag on
     * 2 and clears 0, while calling again with 2 only renotifies row 2.
     */
    fun updateButtonStatus(position: Int) {
        if (mainButtons.size <= position)
            return

        mainButtons[position].isClicked = true
        notifyItemChanged(position)
        if (oldCheckedPosition != position) {
            mainButtons[oldCheckedPosition].isClicked = false
            notifyItemChanged(oldCheckedPosition)
        }
        oldCheckedPosition = position
    }

    inner class ViewHolder(
        private val binding: CraftMainButtonItemBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(button: CraftMainButtonsObj) {
            binding.invIconButtonItem.setImageResource(button.buttonImageRes)

            if (button.isClicked) {
                binding.root.setBackgroundColor(
                    binding.root.resources.getColor(
                        R.color.white_15,
                        null
                    )
                )
                // Runs on every bind of a clicked row, so each redraw of that row reports its
                // title again.
                mainRoot.setOpenDirectory(button.title)
            } else {
                binding.root.setBackgroundColor(
                    binding.root.resources.getColor(
                        R.color.transparent,
                        null
                    )
                )
            }

            binding.root.setOnClickListener {
                // Example: with blockTimer at 10000, a tap at 11500 is within 2000 ms and shows an
                // error, while a tap at 12000 sends the click and moves blockTimer to 12000.
                if (System.currentTimeMillis() - mainRoot.blockTimer >= Const.MIN_BLOCK_TIMER) {
                    mainRoot.blockTimer = System.currentTimeMillis()
                    actionWithJSON?.sendClickDirectory(button.buttonIn)
                } else {
                    actionWithJSON?.showError()
                }
            }
        }
    }
}
