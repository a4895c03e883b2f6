/*
 * Shows a mini-game event lobby: the lobby's players in a list, a way to fetch and invite other
 * players, and confirmation popups before starting the game, kicking a player or deleting the
 * lobby. All state comes from a view model shared with the parent fragment. initViews registers
 * the observers first. The lobby adapter is only created when the wait-for-start flag arrives, and
 * added and removed player names then go to it. Pressing invite opens a blocking progress dialog,
 * which closes when the player list arrives. Every confirmed action is sent back through the view
 * model.
 */
package com.norvavex.bronline.game.gui.minigameevents

import android.app.ProgressDialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.HalloweenLobbyBinding
import com.norvavex.bronline.game.GUIManager
import com.norvavex.bronline.game.common.BaseFragment
import com.norvavex.bronline.game.common.GUIPopupWindow
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.gui.minigameevents.adapters.MiniGameEventsLobbyAdapter
import com.norvavex.bronline.game.gui.minigameevents.adapters.MiniGameEventsLobbyInviteAdapter
import com.norvavex.bronline.game.gui.minigameevents.viewmodel.MiniGameEventsViewModel
import org.json.JSONArray

@Suppress("DEPRECATION")
@Deprecated("Не используется")
class UILayoutMiniGameEventsLobby: BaseFragment<HalloweenLobbyBinding>() {

    /**
     * Scoped to the parent fragment, so sibling fragments see the same state;
     * requireParentFragment throws if this fragment has no parent when the property is first read.
     */
    private val miniGameEventsViewModel: MiniGameEventsViewModel by viewModels(ownerProducer = { requireParentFragment() })

    /**
     * Kept so closeProgress can dismiss it; null whenever no progress dialog is showing.
     */
    private var mProgressDialog: ProgressDialog? = null
    private var mInvitePlayersDialog: GUIPopupWindow? = null

    /**
     * Stays null until showWaitForTheStartViewLiveData emits, so player additions and removals
     * before that are dropped by the safe calls.
     */
    private var mLobbyAdapter: MiniGameEventsLobbyAdapter? = null

    /**
     * Holds the latest confirmation popup so its own onClick can close it; each new popup replaces
     * the reference.
     */
    private var miniGameEventsPopupDialog: MiniGameEventsPopupDialog? = null

    override fun getViewBinding(): HalloweenLobbyBinding =
        HalloweenLobbyBinding.inflate(layoutInflater)

    override fun initViews() {
        // Observers are registered before the list is set up; the real lobby adapter is attached
        // later by the wait-for-start observer.
        setObservers()

        binding.rv.run {
            // Usually still null here, leaving the list empty until the adapter is built.
            adapter = mLobbyAdapter
            layoutManager = LinearLayoutManager(this@UILayoutMiniGameEventsLobby.context, LinearLayoutManager.VERTICAL, false)
        }

        binding.invite.setOnClickListener {
            // The request goes out first; the non-cancelable progress then blocks input until the
            // player list observer closes it.
            miniGameEventsViewModel.sendInviteButtonPressed()
            showProgress()
        }

        binding.start.setOnClickListener {
            // On confirm: sends the start request, switches the current fragment to the
            // wait-for-start screen and closes this popup.
            miniGameEventsPopupDialog = MiniGameEventsPopupDialog(
                mActivity = requireActivity(),
                title = getString(R.string.common_begin),
                description = getString(R.string.mini_game_events_want_start_game),
                mainButtonDescription = getString(R.string.common_yes),
                isCancelable = true,
                onClick = {
                    miniGameEventsViewModel.sendStartGame()

                    miniGameEventsViewModel.setCurrentFragment(UILayoutMiniGameEventsWaitForStart::class.java)
                    miniGameEventsPopupDialog?.closePopup()
                }
            )
            miniGameEventsPopupDialog?.showPopup()
        }
    }

    override fun onResume() {
        super.onResume()
        // Start is made unclickable on every resume; the lobby adapter's callback changes its look
        // through setButtonActive and setButtonInactive.
        binding.start.isClickable = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the popup reference once the view is gone.
        miniGameEventsPopupDialog = null
    }

    private fun showProgress() {
        // Horizontal style with a custom indeterminate drawable; context is nullable here, while
        // the drawable lookup uses requireContext.
        mProgressDialog = ProgressDialog(context, R.style.MyTheme).apply {
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setIndeterminateDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.progressbar_custom))
            setCancelable(false)
            show()
        }
    }

    private fun closeProgress() {
        mProgressDialog?.run {
            // dismiss can throw if the window is already gone; the exception is ignored and the
            // reference is cleared either way.
            try {
                dismiss()
            } catch (_: Exception) {}

            mProgressDialog = null
        }
    }

    internal fun closeInviteDialog() {
        // Only dismisses the window; the reference is left in place.
        mInvitePlayersDialog?.dismiss()
    }

    private fun onPlayerListInviteIncoming(
        names: JSONArray?,
        ids: JSONArray?
    ) {
        closeProgress()

        if (ids?.length() == 0) {
            MiniGameEventsPopupDialog(
                mActivity = requireActivity(),
                title = getString(R.string.common_error),
                description = getString(R.string.mini_game_events_not_players_for_invite),
                mainButtonDescription = getString(R.string.common_back),
                isCancelable = true,
                onClick = null
            ).showPopup()
        }
    }

    private fun setObservers() {
        miniGameEventsViewModel.addPlayerLiveData.observe(viewLifecycleOwner) { playerName ->
            mLobbyAdapter?.addPlayer(playerName)
        }

        miniGameEventsViewModel.removePlayerLiveData.observe(viewLifecycleOwner) { playerName ->
            mLobbyAdapter?.removePlayer(playerName)
        }

        miniGameEventsViewModel.playerListLiveData.observe(viewLifecycleOwner) { nickNames ->
            // The list answers the invite button, so its progress ends here.
            closeProgress()
            val mLayoutInflater = (requireActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            // The cast supplies parentLayout as the popup's anchor; any other host activity gives
            // a ClassCastException.
            val mActivity = context as JNIActivity

            // The root supplies layout params, but the view is not attached because the popup
            // window owns it.
            val layoutPlayerList = mLayoutInflater.inflate(
                R.layout.halloween_lobby_playerlist,
                binding.root,
                false
            )

            // A fresh focusable popup is built each time a list arrives, replacing the reference
            // to any earlier one.
            mInvitePlayersDialog = GUIPopupWindow(
                layoutPlayerList, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true
            )
            val rv = mInvitePlayersDialog!!.contentView.findViewById<RecyclerView>(R.id.rv)
            val adapter = MiniGameEventsLobbyInviteAdapter(nickNames).apply {
                // The clicked row's index is sent to the view model, then the invite popup is
                // dismissed.
                onButtonClickListener = { index ->
                    miniGameEventsViewModel.sendInvitePlayerButtonPressed(index)
                    closeInviteDialog()
                }
            }
            rv.run {
                this.adapter = adapter
                layoutManager = LinearLayoutManager(this@UILayoutMiniGameEventsLobby.context, LinearLayoutManager.VERTICAL, false)
            }

            mInvitePlayersDialog?.run {
                animationStyle = R.style.PopupWindowAnimation
                // Centered over the activity's parent layout with no offset.
                showAtLocation(mActivity.parentLayout, Gravity.CENTER, 0, 0)
            }
        }

        miniGameEventsViewModel.showWaitForTheStartViewLiveData.observe(viewLifecycleOwner) { isLeader ->
            if (isLeader) {
                // For a leader, playerPart is shown and leaderPart hidden; a false value leaves
                // both as they are.
                binding.playerPart.visibility = LinearLayout.VISIBLE
                binding.leaderPart.visibility = LinearLayout.GONE
            }

            // Each emission builds a new adapter, so any players shown by the previous adapter
            // disappear from the list.
            MiniGameEventsLobbyAdapter(isLeader).apply {
                setNotifyButtonPressed { enable ->
                    if (enable) binding.start.setButtonActive(requireActivity())
                    else binding.start.setButtonInactive(requireActivity())
                }
                // On confirm, the popup closes and then the fragment is closed through GUIManager.
                setShowPopupDeleteLobbyDialog {
                    miniGameEventsPopupDialog = MiniGameEventsPopupDialog(
                        mActivity = requireActivity(),
                        title = getString(R.string.halloween_deleting_lobby),
                        description = getString(R.string.halloween_do_you_really_want_to_delete_lobby),
                        mainButtonDescription = getString(R.string.common_yes),
                        isCancelable = true,
                        onClick = {
                            miniGameEventsPopupDialog?.closePopup()
                            GUIManager.getInstance().closeFragment(30)
                        }
                    )
                    miniGameEventsPopupDialog?.showPopup()
                }
                // The nickname of the row is captured so the confirm action can ask the view model
                // to kick that player.
                setShowPopupDeletePlayerDialog { nickName ->
                    miniGameEventsPopupDialog = MiniGameEventsPopupDialog(
                        mActivity = requireActivity(),
                        title = getString(R.string.halloween_exclusion),
                        description = getString(R.string.halloween_do_you_really_want_to_kick_that_player),
                        mainButtonDescription = getString(R.string.common_yes),
                        isCancelable = true,
                        onClick = {
                            miniGameEventsViewModel.sendNameOfPlayerForKickFromLobby(nickName)
                            miniGameEventsPopupDialog?.closePopup()
                        }
                    )
                    miniGameEventsPopupDialog?.showPopup()
                }
            }.also {
                // Stored for the add and remove observers and attached to the list at the same
                // time.
                mLobbyAdapter = it
                binding.rv.adapter = it
            }
        }

        // errorInfo is read by position: title, description, then button text, so it needs at
        // least three entries.
        miniGameEventsViewModel.errorLiveData.observe(viewLifecycleOwner) { errorInfo ->
            MiniGameEventsPopupDialog(
                mActivity = requireActivity(),
                title = errorInfo[0],
                description = errorInfo[1],
                mainButtonDescription = errorInfo[2],
                isCancelable = true,
                onClick = null
            ).showPopup()
        }
    }
}
