/*
 * Shows a fixed list of DataDialogMenu entries in a RecyclerView, with one inflated row per entry
 * showing its label and image. Each row resizes itself to a fraction of the parent's height once
 * the row view's observer fires. Tapping a row passes that entry's id and the tapped view to
 * onUserClickListener, which the owner must assign.
 */
package com.norvavex.bronline.game.gui.brDialogMenu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.databinding.MenuActionItemBinding
import com.norvavex.bronline.game.core.extension.addViewObserver

class DialogMenuAdapter(private val lDataDialogMenu: List<DataDialogMenu>) :
    RecyclerView.Adapter<DialogMenuAdapter.DialogMenuHolder>() {

    /**
     * Must be set before any row is tapped; lateinit throws if a click arrives first.
     */
    lateinit var onUserClickListener: (actionValue: Int, view: View) -> Unit

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogMenuHolder {
        MenuActionItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        ).also { binding ->
            // Each item takes the parent's height divided by 3.2
            binding.root.addViewObserver {
                // For example, a parent 960 pixels tall gives 300-pixel rows, so a little more
                // than three rows are visible at once.
                val customItemHeight = parent.height / 3.2
                binding.root.layoutParams.height = customItemHeight.toInt()
                binding.root.requestLayout()
            }
            return DialogMenuHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: DialogMenuHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        return lDataDialogMenu.size
    }

    inner class DialogMenuHolder(private val binding: MenuActionItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(position: Int) {
            // The entry is read fresh on every bind, so a recycled holder always shows the entry
            // at its current position.
            val id = lDataDialogMenu[position].id
            val imgDrawableButton = lDataDialogMenu[position].imgDrawableButton
            val nameButton = lDataDialogMenu[position].nameButton
            binding.itemMenuNameButton.text = nameButton
            binding.itemMenuImage.setImageResource(imgDrawableButton)

            // The listener captures this bind's id, so a rebound holder reports its new entry, not
            // the one it showed before.
            binding.root.setOnClickListener {
                onUserClickListener.invoke(id, it)
            }
        }
    }
}
