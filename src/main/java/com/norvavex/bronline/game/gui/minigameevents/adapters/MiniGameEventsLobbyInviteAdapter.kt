/*
 * Lists lobby players as clickable name rows, each label built from a string resource formatted
 * with the player's name and id. Clicking a row passes that player's id to onButtonClickListener,
 * which must be set before the first click, and then asks mLayout to close its invite dialog if
 * mLayout is present.
 */
package com.norvavex.bronline.game.gui.minigameevents.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.HalloweenLobbyPlayerItemBinding
import com.norvavex.bronline.game.gui.minigameevents.UILayoutMiniGameEventsLobby
import com.norvavex.bronline.game.gui.minigameevents.data.MiniGameEventsPlayerInLobbyAdapter

@Deprecated("Не используется")
class MiniGameEventsLobbyInviteAdapter(val playersList: List<MiniGameEventsPlayerInLobbyAdapter>) :
    RecyclerView.Adapter<MiniGameEventsLobbyInviteAdapter.ViewHolder>() {

    /**
     * Receives the clicked player's id; being lateinit, a click before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onButtonClickListener: (Int) -> Unit

    /**
     * Read only through a safe call, so a null value skips the dialog close.
     */
    private var mLayout: UILayoutMiniGameEventsLobby? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = HalloweenLobbyPlayerItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind()
    }

    override fun getItemCount(): Int {
        return playersList.size
    }

    inner class ViewHolder(val binding: HalloweenLobbyPlayerItemBinding): RecyclerView.ViewHolder(binding.root){
        fun bind(){
            binding.name.apply {
                // The row text comes from one format string taking the name and then the id, both
                // read from playersList at the holder's current adapter position.
                text = binding.root.context.getString(
                    R.string.common_str_value_and_number_in_baskets,
                    playersList[bindingAdapterPosition].name,
                    playersList[bindingAdapterPosition].id
                )

                // The listener receives the player id, not the position; the lobby's listener
                // closes the invite dialog (mLayout is never set).
                setOnClickListener {
                    onButtonClickListener(playersList[bindingAdapterPosition].id)
                    mLayout?.closeInviteDialog()
                }
            }
        }
    }
}
