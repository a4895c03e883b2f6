/*
 * Runs the mini-game events screen as a fragment that swaps child screens into R.id.container,
 * driven by a view model and by server JSON packets. On start it shows the game-role chooser and
 * seeds the choose-game queue counts from the initial jsonObj. It then observes the view model, so
 * that posting a class to currentFragmentLiveData swaps the child screen and a chosen game sets up
 * the info button. onPacketIncoming routes each packet by its type "t" into view-model updates,
 * then reads the queue arrays "p" and "m" from any packet. The close button asks for confirmation
 * only while the wait-for-start screen is shown; replaceFragment tracks this in isInLobby on every
 * swap.
 */
package com.norvavex.bronline.game.gui.minigameevents

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.MiniGameEventsContainerBinding
import com.norvavex.bronline.game.GUIManager
import com.norvavex.bronline.game.common.BaseISAMPGUIFragment
import com.norvavex.bronline.game.core.extension.toMutableIntList
import com.norvavex.bronline.game.core.extension.toMutableStringList
import com.norvavex.bronline.game.gui.minigameevents.data.MiniGameEventsPlayerInLobbyAdapter
import com.norvavex.bronline.game.gui.minigameevents.viewmodel.MiniGameEventsViewModel
import com.norvavex.bronline.launcher.getApplicationComponent
import com.norvavex.bronline.launcher.viewmodel.MainViewModelFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject
import javax.inject.Inject

class GUIMiniGameEvents : BaseISAMPGUIFragment<MiniGameEventsContainerBinding>() {

    /**
     * Filled in onAttach, before the lazily created view model first asks factoryProducer for it.
     */
    @Inject
    lateinit var vMFactory: MainViewModelFactory<MiniGameEventsViewModel>
    /**
     * The owner is this fragment itself, so the model is created on first access and lives as long
     * as this fragment.
     */
    val miniGameEventsViewModel: MiniGameEventsViewModel by viewModels(
        ownerProducer = { this }, factoryProducer = { vMFactory }
    )

    /**
     * Exit confirmation built in initViewsISAMPGUI; the reference is dropped in onDestroy and in
     * close.
     */
    private var miniGameEventsPopupDialog: MiniGameEventsPopupDialog? = null
    /**
     * True only while the current child is UILayoutMiniGameEventsWaitForStart.
     */
    private var isInLobby = false

    override fun initViewsISAMPGUI() {
        setBackground()

        miniGameEventsViewModel.showWaitForTheStartView(false)
        replaceFragment(UILayoutMiniGameEventsChooseGameRole::class.java)

        // Seeds the queue counts from the packet that opened the screen; if "p" is missing or
        // toMutableIntList returns null, nothing is set.
        jsonObj?.let {
            it.optJSONArray("p")?.let { playerInQueueChooseGame ->
                playerInQueueChooseGame.toMutableIntList()?.let { playerNumberInQueue ->
                    miniGameEventsViewModel.setNumberOfPlayersInQueueChooseGame(
                        playerNumberInQueue
                    )
                }
            }
        }

        // If a live data already holds a value, observe delivers it at once, so the child screen
        // chosen just above may be replaced straight away.
        setObservers()

        // The confirm action closes the popup first and then the fragment.
        miniGameEventsPopupDialog = MiniGameEventsPopupDialog(
            requireActivity(),
            getString(R.string.common_exit),
            getString(R.string.halloween_do_you_want_to_exit),
            getString(R.string.common_yes),
            true,
            null,
            View.OnClickListener { _ ->
                miniGameEventsPopupDialog?.closePopup()
                closeFragment()
            }
        )

        binding.btnHalloweenClose.setOnClickListener {
            // Outside the lobby the screen closes without asking.
            if (isInLobby) {
                miniGameEventsPopupDialog?.showPopup()
            } else {
                closeFragment()
            }
        }
    }

    override fun getViewBinding(): MiniGameEventsContainerBinding {
        return MiniGameEventsContainerBinding.inflate(layoutInflater)
    }

    override fun getGuiId(): Int {
        // This id is passed to GUIManager when the screen closes or is destroyed.
        return 30
    }

    fun setObservers() {
        miniGameEventsViewModel.currentFragmentLiveData.observe(viewLifecycleOwner) {
            replaceFragment(it)
        }
        // A negative position leaves the info button's visibility as it is, and any position of 0
        // or more shows it.
        miniGameEventsViewModel.itemChosenInAdapterLiveData.observe(viewLifecycleOwner) { gamePosition ->

            if (binding.btnHalloweenGameInfo.visibility != View.VISIBLE && gamePosition >= 0) {
                binding.btnHalloweenGameInfo.visibility = View.VISIBLE
            }

            // The chosen game position selects which rules popup the info button shows
            when (gamePosition) {
                0 -> {
                    binding.btnHalloweenGameInfo.setOnClickListener {
                        MiniGameEventsPopupDialog(
                            requireActivity(),
                            getString(R.string.mini_game_events_ice_fall_header),
                            getString(R.string.mini_game_events_ice_fall_body),
                            getString(R.string.common_ok),
                            false,
                            null,
                            null
                        ).showPopup()
                    }
                }

                1 -> {
                    binding.btnHalloweenGameInfo.setOnClickListener {
                        MiniGameEventsPopupDialog(
                            requireActivity(),
                            getString(R.string.mini_game_events_santa_war_header),
                            getString(R.string.mini_game_events_santa_war_body),
                            getString(R.string.common_ok),
                            false,
                            null,
                            null
                        ).showPopup()
                    }
                }

                2 -> {
                    binding.btnHalloweenGameInfo.setOnClickListener {
                        MiniGameEventsPopupDialog(
                            requireActivity(),
                            getString(R.string.mini_game_events_snow_race_header),
                            getString(R.string.mini_game_events_snow_race_body),
                            getString(R.string.common_ok),
                            false,
                            null,
                            null
                        ).showPopup()
                    }
                }

                3 -> {
                    binding.btnHalloweenGameInfo.setOnClickListener {
                        MiniGameEventsPopupDialog(
                            requireActivity(),
                            getString(R.string.mini_game_events_ice_escape_header),
                            getString(R.string.mini_game_events_ice_escape_body),
                            getString(R.string.common_ok),
                            false,
                            null,
                            null
                        ).showPopup()
                    }
                }

                4 -> {
                    binding.btnHalloweenGameInfo.setOnClickListener {
                        MiniGameEventsPopupDialog(
                            requireActivity(),
                            getString(R.string.mini_game_events_snow_scramble_header),
                            getString(R.string.mini_game_events_snow_scramble_body),
                            getString(R.string.common_ok),
                            false,
                            null,
                            null
                        ).showPopup()
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        // Injection must happen before miniGameEventsViewModel is read, since its factory is the
        // injected vMFactory.
        context.getApplicationComponent().inject(this)
        super.onAttach(context)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reports this GUI as closed whenever the fragment is destroyed, whatever caused it.
        GUIManager.getInstance().notifyGUIClosed(getGuiId(), null)
        miniGameEventsPopupDialog = null
    }

    override fun onPacketIncoming(json: JSONObject?) {
        // A null packet is ignored entirely, including the "p" and "m" handling below.
        json ?: return
        // "t" holds the server packet type
        when (json.optInt("t")) {
            // Type 0 carries the waiting count in "s".
            0 -> {
                val playersWaiting = json.optInt("s")
                miniGameEventsViewModel.setPlayersWaiting(playersWaiting)
            }

            1 -> {
                val player = json.optString("n")
                // Players added this way always get id 0.
                val playerId = 0
                miniGameEventsViewModel.addPlayer(
                    MiniGameEventsPlayerInLobbyAdapter(
                        player,
                        playerId
                    )
                )
            }

            2 -> {
                val player = json.optString("n")
                // Players are removed by nickname only.
                miniGameEventsViewModel.removePlayer(player)
            }
            // Type 3 carries parallel arrays of nicknames "n" and ids "i". They are forwarded only
            // when both are non-empty, and their lengths are not compared here. A failure is
            // recorded to Crashlytics, and the packet still goes on to the queue handling below.
            3 -> {
                try {
                    val playersNickList = json.optJSONArray("n")?.toMutableStringList() ?: mutableListOf()
                    val playersIdList = json.optJSONArray("i")?.toMutableIntList() ?: mutableListOf()

                    if (playersNickList.isNotEmpty() && playersIdList.isNotEmpty()) {
                        miniGameEventsViewModel.playerListInvite(
                            playersNickList,
                            playersIdList
                        )
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            // Switching to the wait screen also sets isInLobby through replaceFragment. Type 4 and
            // unknown types do nothing in this when.
            5 -> {
                replaceFragment(UILayoutMiniGameEventsWaitForStart::class.java)
            }
            6 -> {
                // Type 6 sets the header text from "s".
                val headerText = json.optString("s")
                miniGameEventsViewModel.setHeader(headerText)
            }
        }
        // Checked for every packet type, so {"t":0,"s":3,"p":[...]} updates both the waiting count
        // and the choose-game queue.
        json.optJSONArray("p")?.let { playerInQueueChooseGame ->
            playerInQueueChooseGame.toMutableIntList()?.let { playerNumberInQueue ->
                miniGameEventsViewModel.setNumberOfPlayersInQueueChooseGame(playerNumberInQueue)
            }
        }

        // "m" holds the choose-role queue counts, handled the same way as "p".
        json.optJSONArray("m")?.let { playerInQueueChooseRole ->
            playerInQueueChooseRole.toMutableIntList()?.let { playerNumberInQueue ->
                miniGameEventsViewModel.setNumberOfPlayersInQueueChooseRole(playerNumberInQueue)
            }
        }
    }

    fun replaceFragment(fragment: Class<out Fragment>) {
        // Recomputed on every swap, including swaps requested through currentFragmentLiveData.
        isInLobby = fragment == UILayoutMiniGameEventsWaitForStart::class.java
        // Replacing by class lets the child fragment manager create the instance; commit()
        // schedules the transaction instead of running it immediately.
        childFragmentManager.beginTransaction().replace(R.id.container, fragment, null).commit()
    }

    fun setBackground() {
        // Both layers use the new-year drawables, whatever game is chosen.
        binding.apply {
            ivHalloweenBack.setBackgroundResource(R.drawable.bg_mini_game_events_new_year)
            ivHalloweenBack.setImageResource(R.drawable.bg_mini_game_events_new_year_additional)
        }
    }

    /**
     * Back presses do nothing, so the screen closes only through the close button or close().
     */
    override fun newBackPress() {}

    override fun isShowingGui(): Boolean {
        return true
    }

    override fun close(json: JSONObject?) {
        // Drops the dialog reference before asking GUIManager to close this GUI id.
        miniGameEventsPopupDialog = null
        GUIManager.getInstance().closeFragment(getGuiId())
    }
}
