/*
 * Shows the waiting-for-start state of a mini-game queue. It shares MiniGameEventsViewModel with
 * its parent fragment, so the parent and its other children see the same state. Two observers
 * drive the header and the waiting-player count. The cancel button opens a confirmation popup.
 * Confirming closes the popup, sends the exit-queue request and switches the view model's current
 * fragment to the role-choosing screen.
 */
package com.norvavex.bronline.game.gui.minigameevents

import android.view.View
import androidx.fragment.app.viewModels
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.HalloweenWaitForStartBinding
import com.norvavex.bronline.game.common.BaseFragment
import com.norvavex.bronline.game.core.extension.empty
import com.norvavex.bronline.game.gui.minigameevents.viewmodel.MiniGameEventsViewModel

class UILayoutMiniGameEventsWaitForStart : BaseFragment<HalloweenWaitForStartBinding>() {
    /**
     * The view model is scoped to the parent fragment. This fragment must therefore be nested in
     * another fragment, or requireParentFragment throws.
     */
    private val miniGameEventsViewModel by viewModels<MiniGameEventsViewModel>(
        ownerProducer = { requireParentFragment() }
    )

    private var miniGameEventsPopupDialog : MiniGameEventsPopupDialog? = null

    override fun getViewBinding(): HalloweenWaitForStartBinding = HalloweenWaitForStartBinding.inflate(layoutInflater)

    override fun initViews() {
        setOnClickListener()
        setObservers()
    }

    /**
     * A new header blanks the info line until the next player count arrives.
     */
    private fun setHeader(header : String){
        binding.tvHalloweenWaitForStartHeader.text = header
        binding.tvHalloweenWaitForStartInfo.text = empty()
    }

    private fun setPlayersWaiting(players: Int){
        binding.tvHalloweenWaitForStartInfo.text = getString(R.string.halloween_players_in_queue, players)
    }

    private fun setOnClickListener(){
        binding.btnHalloweenWaitForStartCancel.setOnClickListener {
            // Each tap builds a fresh dialog and overwrites the field. The OK listener closes the
            // popup itself because a supplied listener replaces the default dismissal.
            miniGameEventsPopupDialog = MiniGameEventsPopupDialog(requireActivity(), getString(R.string.common_exit), getString(R.string.halloween_do_you_want_to_exit), getString(R.string.common_leave), true, null, View.OnClickListener {
                miniGameEventsPopupDialog?.closePopup()
                miniGameEventsViewModel.sendExitQueue()
                miniGameEventsViewModel.setCurrentFragment(UILayoutMiniGameEventsChooseGameRole::class.java)
            })
            miniGameEventsPopupDialog?.showPopup()
        }
    }

    private fun setObservers(){
        // Observing with viewLifecycleOwner stops updates once the fragment's view is destroyed.
        miniGameEventsViewModel.playersWaitingLiveData.observe(viewLifecycleOwner) { playersWaiting ->
            setPlayersWaiting(playersWaiting)
        }

        miniGameEventsViewModel.headerLiveData.observe(viewLifecycleOwner){ header ->
            setHeader(header)
        }
    }

}
