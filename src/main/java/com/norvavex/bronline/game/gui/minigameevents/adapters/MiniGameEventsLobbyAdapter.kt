/*
 * Keeps its own list of lobby players and reports changes to the screen through three listeners,
 * each doing nothing until the screen sets it. After every add or remove, notifyButtonPressed
 * receives whether any player is left.
 */
package com.norvavex.bronline.game.gui.minigameevents.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.databinding.HalloweenLobbyPlayerItemBinding
import com.norvavex.bronline.game.gui.minigameevents.data.MiniGameEventsPlayerInLobbyAdapter

/**
 * The players in the lobby, in the order they joined. For the leader a tap on the first row (their
 * own) asks to delete the lobby and a tap on another asks to exclude that player; the start button
 * is active while the lobby has players.
 */
class MiniGameEventsLobbyAdapter(private val isLeader: Boolean) :
    RecyclerView.Adapter<MiniGameEventsLobbyAdapter.ViewHolder>() {

    private val players = mutableListOf<MiniGameEventsPlayerInLobbyAdapter>()
    private var notifyButtonPressed: (enable: Boolean) -> Unit = {}
    private var showPopupDeleteLobbyDialog: () -> Unit = {}
    private var showPopupDeletePlayerDialog: (nickName: String) -> Unit = {}

    fun setNotifyButtonPressed(listener: (enable: Boolean) -> Unit) {
        notifyButtonPressed = listener
    }

    fun setShowPopupDeleteLobbyDialog(listener: () -> Unit) {
        showPopupDeleteLobbyDialog = listener
    }

    fun setShowPopupDeletePlayerDialog(listener: (nickName: String) -> Unit) {
        showPopupDeletePlayerDialog = listener
    }

    fun addPlayer(player: MiniGameEventsPlayerInLobbyAdapter) {
        players.add(player)
        // New players always go to the end, so row 0 stays the first player to join.
        notifyItemInserted(players.lastIndex)
        notifyButtonPressed(players.isNotEmpty())
    }

    fun removePlayer(nickName: String) {
        // Players are found by name and the first match is removed. An unknown name changes
        // nothing and reports nothing.
        val position = players.indexOfFirst { it.name == nickName }
        if (position < 0) return
        players.removeAt(position)
        notifyItemRemoved(position)
        // Reports false once the last player has left.
        notifyButtonPressed(players.isNotEmpty())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        HalloweenLobbyPlayerItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(players[position])

    override fun getItemCount() = players.size

    inner class ViewHolder(private val binding: HalloweenLobbyPlayerItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(player: MiniGameEventsPlayerInLobbyAdapter) {
            binding.name.text = player.name
            // The listener is set anew on every bind, so it always holds the row's current player.
            binding.name.setOnClickListener {
                if (!isLeader) return@setOnClickListener
                // The position is read at tap time, not at bind time. After the first player is
                // removed, a tap on the new first row asks to delete the lobby.
                if (bindingAdapterPosition == 0) showPopupDeleteLobbyDialog()
                else showPopupDeletePlayerDialog(player.name)
            }
        }
    }
}
