/*
 * Shows a two-level picker whose rows are filled by setAdapterType: a list of mini games (type 0)
 * and a list of two roles (type 1). Picking a row activates the Next button and reports the row to
 * a ViewModel shared with the parent fragment. Pressing Next sends the adapter's selection to that
 * ViewModel and, for types 0 to 2, asks it to switch to the wait-for-start screen. initViews
 * builds the adapter first, because the click handlers and queue observers all reach it through
 * the nullable field that onDestroyView clears.
 */
package com.norvavex.bronline.game.gui.minigameevents

import android.view.View
import androidx.fragment.app.viewModels
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.MiniGameEventsChoosegameroleBinding
import com.norvavex.bronline.game.common.BaseFragment
import com.norvavex.bronline.game.core.extension.setOnDebounceAndAnimateClickListener
import com.norvavex.bronline.game.gui.minigameevents.adapters.MiniGameEventsChooseGameRoleAdapter
import com.norvavex.bronline.game.gui.minigameevents.data.MiniGameEventsChooseGameItem
import com.norvavex.bronline.game.gui.minigameevents.viewmodel.MiniGameEventsViewModel

class UILayoutMiniGameEventsChooseGameRole : BaseFragment<MiniGameEventsChoosegameroleBinding>() {

    /**
     * Scoped to the parent fragment rather than to this one, so any other fragment using the same
     * owner sees the same instance; requireParentFragment throws if this fragment is not nested in
     * another.
     */
    val miniGameEventsViewModel: MiniGameEventsViewModel by viewModels(
        ownerProducer = { requireParentFragment() }
    )

    /**
     * Nullable so it can be released with the view; every later use goes through ?., so those
     * calls do nothing once it is null.
     */
    private var chooseGameRoleAdapter: MiniGameEventsChooseGameRoleAdapter? = null

    override fun initViews() {
        initAdapter()
        setOnClickLister()
        binding.btnHalloweenChooseGameRoleNext.isClickable = false
        // Registered after initAdapter because the observers write into the adapter's lists; bound
        // to viewLifecycleOwner, so they stop when the view is destroyed.
        setObservers()
    }

    override fun getViewBinding(): MiniGameEventsChoosegameroleBinding {
        return MiniGameEventsChoosegameroleBinding.inflate(layoutInflater)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A recreated view gets a fresh adapter from initAdapter, so none is carried over.
        chooseGameRoleAdapter = null
    }

    fun initAdapter() {
        chooseGameRoleAdapter = MiniGameEventsChooseGameRoleAdapter()
        // Installed before the rows are filled and before the adapter is attached, so the first
        // row tap already reaches it.
        setNotifyButtonPressedClickListener()
        chooseGameRoleAdapter?.apply {
            setAdapterType(this, 0)
            // The back button rebuilds the game list, which also clears the selection and
            // deactivates Next.
            binding.btnHalloweenChooseGameRoleBack.setOnDebounceAndAnimateClickListener {
                setAdapterType(this, 0)
            }
        }

        binding.rvHalloweenChooseGameRole.adapter = chooseGameRoleAdapter
    }

    fun setOnClickLister() {
        binding.btnHalloweenChooseGameRoleNext.setOnClickListener {
            chooseGameRoleAdapter?.let {
                // selected is set to -1 by setAdapterType; Next only becomes active after
                // notifyButtonPressedClickListener has fired for a row.
                miniGameEventsViewModel.sendTypeOfGame(it.selected, 0)
                // Types 0, 1 and 2 all lead to the same screen; any other type still sends the
                // choice but stays here.
                when (it.mType) {
                    0 -> {
                        miniGameEventsViewModel.setCurrentFragment(UILayoutMiniGameEventsWaitForStart::class.java)
                    }
                    1 -> {
                        miniGameEventsViewModel.setCurrentFragment(UILayoutMiniGameEventsWaitForStart::class.java)
                    }
                    2 -> {
                        miniGameEventsViewModel.setCurrentFragment(UILayoutMiniGameEventsWaitForStart::class.java)
                    }
                    else -> {}
                }
            }
        }
    }

    fun setObservers() {
        miniGameEventsViewModel.numberOfPlayersInQueueChooseGameLiveData.observe(viewLifecycleOwner) { list ->
            if (chooseGameRoleAdapter?.playersInQueueListChooseGame.isNullOrEmpty().not()) {
                chooseGameRoleAdapter?.playersInQueueListChooseGame?.clear()
            }
            chooseGameRoleAdapter?.playersInQueueListChooseGame?.addAll(list)
        }
        miniGameEventsViewModel.numberOfPlayersInQueueChooseRoleLiveData.observe(viewLifecycleOwner) { list ->
            if (chooseGameRoleAdapter?.playersInQueueListChooseRole.isNullOrEmpty().not()) {
                chooseGameRoleAdapter?.playersInQueueListChooseRole?.clear()
            }
            chooseGameRoleAdapter?.playersInQueueListChooseRole?.addAll(list)
        }
    }

    // type 0 lists the games, type 1 lists the Halloween roles
    fun setAdapterType(chooseGameRoleAdapter: MiniGameEventsChooseGameRoleAdapter, type: Int) {
        chooseGameRoleAdapter.mType = type
        // -1 stands for no row chosen, so Next is made inactive on the next line to match.
        chooseGameRoleAdapter.selected = -1
        binding.btnHalloweenChooseGameRoleNext.setButtonInactive(requireActivity())
        chooseGameRoleAdapter.items.clear()

        // Every row gets the same text, with no count.
        val playersInQueueText =
            getString(R.string.halloween_players_in_queue_without_number)

        when (type) {
            0 -> {
                chooseGameRoleAdapter.items.add(
                    MiniGameEventsChooseGameItem(
                        header = getString(R.string.mini_game_events_ice_fall),
                        drawableIcon = R.drawable.ic_mini_game_events_ny_ice_fall,
                        waitingPlayers = playersInQueueText
                    )
                )
                chooseGameRoleAdapter.items.add(
                    MiniGameEventsChooseGameItem(
                        header = getString(R.string.mini_game_events_santa_war),
                        drawableIcon = R.drawable.ic_mini_game_events_ny_santa_war,
                        waitingPlayers = playersInQueueText
                    )
                )
                chooseGameRoleAdapter.items.add(
                    MiniGameEventsChooseGameItem(
                        header = getString(R.string.mini_game_events_snow_race),
                        drawableIcon = R.drawable.ic_mini_game_events_ny_snow_race,
                        waitingPlayers = playersInQueueText
                    )
                )
                chooseGameRoleAdapter.items.add(
                    MiniGameEventsChooseGameItem(
                        header = getString(R.string.mini_game_events_ice_escape),
                        drawableIcon = R.drawable.ic_mini_game_events_ny_ice_escape,
                        waitingPlayers = playersInQueueText
                    )
                )
                chooseGameRoleAdapter.items.add(
                    MiniGameEventsChooseGameItem(
                        header = getString(R.string.mini_game_events_snow_scramble),
                        drawableIcon = R.drawable.ic_mini_game_events_ny_snow_scramble,
                        waitingPlayers = playersInQueueText
                    )
                )
                binding.btnHalloweenChooseGameRoleBack.visibility = View.GONE
            }
            1 -> {
                chooseGameRoleAdapter.items.add(
                    MiniGameEventsChooseGameItem(
                        header = getString(R.string.halloween_killer),
                        drawableIcon = R.drawable.ic_mini_game_events_halloween_pumpkin,
                        waitingPlayers = playersInQueueText
                    )
                )
                chooseGameRoleAdapter.items.add(
                    MiniGameEventsChooseGameItem(
                        header =  getString(R.string.halloween_the_revenant),
                        drawableIcon = R.drawable.ic_mini_game_events_halloween_survived,
                        waitingPlayers = playersInQueueText
                    )
                )
                binding.btnHalloweenChooseGameRoleBack.visibility = View.VISIBLE
            }
        }
        // The whole list was rebuilt, so the adapter is refreshed as a whole rather than item by
        // item.
        chooseGameRoleAdapter.notifyDataSetChanged()
    }

    fun setNotifyButtonPressedClickListener() {
        chooseGameRoleAdapter?.apply {
            // A row tap turns Next on and passes the tapped position to the shared ViewModel.
            notifyButtonPressedClickListener = { position ->
                binding.btnHalloweenChooseGameRoleNext.setButtonActive(requireActivity())
                miniGameEventsViewModel.setItemChosenInAdapter(position)
            }
        }
    }
}
