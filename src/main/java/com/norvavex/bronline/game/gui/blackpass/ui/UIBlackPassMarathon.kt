/*
 * Fragment for the marathon section. It shows the days left, the tasks completed today, a
 * countdown to the next level and a horizontal list of level prizes. initViews builds the adapter
 * and list first, then starts one collector per view-model flow. Each collector pushes values into
 * a text view or the adapter only while this fragment is at least STARTED. The view model belongs
 * to the grandparent fragment, so its state outlives this view, and the adapter is dropped in
 * onDestroyView.
 */
package com.norvavex.bronline.game.gui.blackpass.ui

import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.BlackPassMarathonLayoutBinding
import com.norvavex.bronline.game.common.BaseFragment
import com.norvavex.bronline.game.gui.blackpass.adapters.BlackPassMarathonAdapter
import com.norvavex.bronline.game.gui.blackpass.data.TimerHoursAndMinutes
import com.norvavex.bronline.game.gui.blackpass.viewmodel.BlackPassMarathonViewModel
import com.norvavex.bronline.game.gui.donate.viewmodel.DonateMainViewModel
import kotlinx.coroutines.launch

@Deprecated("legacy")
class UIBlackPassMarathon : BaseFragment<BlackPassMarathonLayoutBinding>() {

    var marathonAdapter: BlackPassMarathonAdapter? = null
    /**
     * The owner is the parent of the parent fragment, so this fragment must sit two levels deep;
     * requireParentFragment throws if either parent is missing.
     */
    val marathonViewModel by viewModels<BlackPassMarathonViewModel>(
        ownerProducer = { requireParentFragment().requireParentFragment() }
    )
    private val donateViewModel by viewModels<DonateMainViewModel>(
        ownerProducer = { requireParentFragment().requireParentFragment() }
    )

    override fun getViewBinding(): BlackPassMarathonLayoutBinding {
        return BlackPassMarathonLayoutBinding.inflate(layoutInflater)
    }

    override fun initViews() {
        // The order matters: the collectors reach the adapter through safe calls, so building it
        // first keeps early level and prize values from being silently skipped.
        initMarathon()
        setObservers()
    }

    fun initMarathon(): Unit = with(binding) {
        marathonAdapter = BlackPassMarathonAdapter(requireActivity())

        initMarathonClickListener()

        bplMarathonAllPrizes.apply {
            layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
            adapter = marathonAdapter
        }
    }

    private fun setObservers() {
        lifecycleScope.launch {
            // flowWithLifecycle stops collection below STARTED and restarts it on return; null
            // values are ignored, so the last shown text stays.
            marathonViewModel.marathonDaysTimer.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect { value ->
                value?.let {
                    setMarathonDaysTimer(value)
                }
            }
        }

        lifecycleScope.launch {
            marathonViewModel.completedTasks.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect { value ->
                value?.let {
                    setCompletedTasks(value)
                }
            }
        }

        lifecycleScope.launch {
            marathonViewModel.marathonRefreshTimer.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect { value ->
                value?.let {
                    setCurrentTimer(value)
                }
            }
        }

        lifecycleScope.launch {
            marathonViewModel.marathonLevel.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect { value ->
                value?.let {
                    marathonAdapter?.setCurrentLevel(value)
                }
            }
        }

        lifecycleScope.launch {
            // The prize list goes to the adapter unfiltered, even when empty.
            marathonViewModel.marathonAllPrizes.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect { levelsList ->
                marathonAdapter?.initMarathonLevels(levelsList)
            }
        }

        lifecycleScope.launch {
            marathonViewModel.marathonIsAwardPrize.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect { isAward ->
                marathonAdapter?.setAward(isAward)
            }
        }
    }

    fun setMarathonDaysTimer(valueOfDays: Int) = with(binding) {
        // valueOfDays fills the string resource's format argument, so 3 becomes that template with
        // 3 inserted.
        bplMarathonTimerDaysText.text = getString(R.string.black_pass_marathon_timer_days, valueOfDays)
    }

    fun setCompletedTasks(valueOfTasks: Int) = with(binding) {
        bplMarathonAllTasksTodayText.text = getString(R.string.black_pass_marathon_all_tasks_today, valueOfTasks)
    }

    fun setCurrentTimer(timer: TimerHoursAndMinutes) = with(binding) {
        // hours and minutes fill the template's two format arguments in that order.
        bplMarathonNextLevelTimer.text = getString(R.string.black_pass_tasks_right_block_timer, timer.hours, timer.minutes)
    }

    fun initMarathonClickListener() {

    }

    override fun onDestroyView() {
        // The adapter is cleared before super so it is not held across view recreation; initViews
        // builds a fresh one.
        setNullableParameters()
        super.onDestroyView()
    }

    private fun setNullableParameters() {
        marathonAdapter = null
    }
}
