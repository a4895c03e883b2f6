/*
 * Shows choice tiles for picking a game or a role, each bound from an entry in items and drawn
 * with a selected or normal background. The adapter keeps a single selection: selected holds the
 * position of the one item whose isSelected is true, and a tap moves it, redraws both tiles and
 * reports the new position to notifyButtonPressedClickListener. That listener is lateinit, so it
 * must be assigned before any tile is tapped. mType decides which queue-count list fills the
 * tile's queue text and whether the title gets a larger bold font.
 */
package com.norvavex.bronline.game.gui.minigameevents.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.MiniGameEventsChooseTileBinding
import com.norvavex.bronline.game.core.extension.empty
import com.norvavex.bronline.game.core.extension.loadImage
import com.norvavex.bronline.game.gui.minigameevents.data.MiniGameEventsChooseGameItem
import com.norvavex.bronline.game.gui.transformColors

class MiniGameEventsChooseGameRoleAdapter: RecyclerView.Adapter<MiniGameEventsChooseGameRoleAdapter.ViewHolder>() {

    /**
     * Queue counts indexed by adapter position, read only when mType is 0; once it is non-empty it
     * needs an entry for every item position.
     */
    val playersInQueueListChooseGame: MutableList<Int> = mutableListOf()
    /**
     * Role-mode counterpart of the list above, read only when mType is 1, with the same
     * per-position indexing.
     */
    val playersInQueueListChooseRole: MutableList<Int> = mutableListOf()

    lateinit var notifyButtonPressedClickListener: (position: Int) -> Unit
    var items: MutableList<MiniGameEventsChooseGameItem> = mutableListOf()
    /**
     * Position of the currently selected tile, or -1 when none is selected.
     */
    var selected = -1
    var mType = -1//Выбор игры = 0, Выбор роли = 1, -1 undefined

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = MiniGameEventsChooseTileBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(private val binding: MiniGameEventsChooseTileBinding): RecyclerView.ViewHolder(binding.root){
        fun bind(){

            // The position comes from the holder, so items and both queue lists are indexed by the
            // same adapter position.
            val item = items[bindingAdapterPosition]

            if (item.isSelected) {
                binding.root.background =
                    AppCompatResources.getDrawable(
                        binding.root.context,
                        R.drawable.bg_mini_game_events_ny_selected_item)
            } else {
                binding.root.background =
                    AppCompatResources.getDrawable(binding.root.context,
                        R.drawable.bg_mini_game_events_ny_item)
            }

            // Mode 2 only changes the title styling here; it falls to the else branch below, so
            // its queue text is cleared.
            if (mType == 2) {
                binding.tvHalloweenChooseTileTitle.typeface = ResourcesCompat.getFont(binding.root.context, R.font.muller_bold)
                binding.tvHalloweenChooseTileTitle.textSize =  20f// Используйте sp для масштабирования
                binding.tvHalloweenChooseTileTitle.setLineSpacing(0.3f, 1f)
            }

            binding.tvHalloweenChooseTileTitle.text= item.header.transformColors()
            when (mType) {
                0 ->
                    {
                        // When the list is empty the queue text is not assigned, so the tile keeps
                        // whatever text it already had; otherwise, with waitingPlayers "Queue" and
                        // a count of 3 at this position, the text becomes "Queue 3".
                        if (playersInQueueListChooseGame.isNotEmpty()) {
                            binding.tvHalloweenChooseTileQueue.text =
                                item.waitingPlayers + " " + playersInQueueListChooseGame[bindingAdapterPosition].toString()
                        }
                    }
                1 -> {
                    if (playersInQueueListChooseRole.isNotEmpty()) {
                        binding.tvHalloweenChooseTileQueue.text =
                            item.waitingPlayers + " " + playersInQueueListChooseRole[bindingAdapterPosition].toString()
                    }
                }
                else -> {
                    binding.tvHalloweenChooseTileQueue.text = binding.empty()
                }
            }
            binding.ivHalloweenChooseTile.layout(0, 0, 0, 0)
            binding.ivHalloweenChooseTile.loadImage(item.drawableIcon)

            binding.root.setOnClickListener {
                // Tapping the tile that is already selected does nothing; otherwise, with selected
                // at 2 and a tap on position 5, item 2 is unmarked and redrawn, selected becomes
                // 5, item 5 is redrawn and the listener receives 5.
                if (selected != bindingAdapterPosition){
                    if (selected != -1) {
                        items[selected].isSelected = false
                        notifyItemChanged(selected)
                        selected = -1
                    }
                    item.isSelected = true
                    selected = bindingAdapterPosition
                    notifyItemChanged(selected)
                    notifyButtonPressedClickListener(bindingAdapterPosition)
                }
            }
        }
    }
}
