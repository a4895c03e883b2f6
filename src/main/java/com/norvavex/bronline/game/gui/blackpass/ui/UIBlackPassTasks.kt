/*
 * Shows the pass tasks as two lists, marathon tasks in a vertical list and season tasks in a
 * two-column grid, and routes their clicks to three view models. A tap saves the task and its list
 * position in the tasks view model, then opens a confirmation or a prize preview. Flows from the
 * view models feed back into the adapters: full item lists, single replaced items, premium status,
 * the refresh timer text, and closing the info dialog. The adapters and dialog live from initViews
 * until onDestroyView.
 */
package com.norvavex.bronline.game.gui.blackpass.ui

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.BlackPassTasksLayoutBinding
import com.norvavex.bronline.game.common.BaseFragment
import com.norvavex.bronline.game.core.extension.getOrZero
import com.norvavex.bronline.game.core.utils.attachment.task.CommonTaskModel
import com.norvavex.bronline.game.gui.blackpass.adapters.BlackPassTaskAdapter
import com.norvavex.bronline.game.gui.blackpass.data.TimerHoursAndMinutes
import com.norvavex.bronline.game.gui.blackpass.viewmodel.BlackPassMainViewModel
import com.norvavex.bronline.game.gui.blackpass.viewmodel.BlackPassTasksViewModel
import com.norvavex.bronline.game.gui.donate.viewmodel.DonateMainViewModel
import kotlinx.coroutines.launch

@Deprecated("переписано на compose")
class UIBlackPassTasks : BaseFragment<BlackPassTasksLayoutBinding>() {

    /**
     * All three view models are scoped to the grandparent fragment, so their state is shared with
     * other fragments under it; requireParentFragment throws if this fragment is not nested two
     * levels deep.
     */
    private val tasksViewModel: BlackPassTasksViewModel by viewModels(
        ownerProducer = { requireParentFragment().requireParentFragment() }
    )

    private val mainViewModel: BlackPassMainViewModel by viewModels(
        ownerProducer = { requireParentFragment().requireParentFragment() }
    )

    private val donateViewModel: DonateMainViewModel by viewModels(
        ownerProducer = { requireParentFragment().requireParentFragment() }
    )

    /**
     * These stay null outside the view's lifetime; every use goes through a safe call, so a flow
     * value or click arriving after teardown is silently dropped.
     */
    private var marathonAdapter: BlackPassTaskAdapter? = null
    private var seasonAdapter: BlackPassTaskAdapter? = null
    private var taskInfoDialog: BlackPassTaskInfoDialog? = null
    private var premiumStatus = false

    /**
     * Loaded on first use from getCurrentIcon, which needs the fragment attached for resources to
     * resolve.
     */
    private val iconBPMoney by lazy {
        ResourcesCompat.getDrawable(resources, R.drawable.bp_money, null)
    }
    private val iconBPExp by lazy {
        ResourcesCompat.getDrawable(resources, R.drawable.bp_exp, null)
    }

    companion object {
        private const val VALUE_OF_COLUMNS_SEASON_TASKS = 2
    }

    override fun getViewBinding(): BlackPassTasksLayoutBinding {
        return BlackPassTasksLayoutBinding.inflate(layoutInflater)
    }

    override fun initViews() {
        // Adapters must exist before the collectors start, because each collector writes into them
        // through a safe call and would discard values while they are null.
        initTasks()
        setObservers()
    }

    override fun onDestroyView() {
        // setNullableParameters still reads binding, so it runs before the base class's own view
        // teardown.
        setNullableParameters()
        super.onDestroyView()
    }

    private fun initTasks() {
        requireContext().let { context ->
            marathonAdapter = BlackPassTaskAdapter(context, true)
            binding.tasksLeftRv.apply {
                layoutManager = LinearLayoutManager(
                    context,
                    RecyclerView.VERTICAL,
                    false
                )
                adapter = marathonAdapter
            }

            seasonAdapter = BlackPassTaskAdapter(context, false)
            binding.tasksRightRv.apply {
                layoutManager = GridLayoutManager(
                    context,
                    VALUE_OF_COLUMNS_SEASON_TASKS
                )
                adapter = seasonAdapter
            }

            initTaskClickListener()
            initTaskInfoDialog()
        }
    }

    private fun initTaskClickListener() {
        // The confirmation request carries no task id, so saveTask beforehand is what records
        // which task and position a confirmed refresh applies to.
        marathonAdapter?.setRefreshClickListener(onRefreshClickListener = { currentTask, position ->
            tasksViewModel.saveTask(currentTask, true, position)
            mainViewModel.showDialogConfirmation(
                message = getString(R.string.black_pass_task_change_title),
                snackBarType = 10,
                currencyName = getString(R.string.common_bc),
                titleText = getString(R.string.common_confirmation),
                buttonYesText = getString(R.string.common_yes),
                buttonNoText = getString(R.string.common_no),
                commonConfirmationType = 2
            )
        })

        // Saves the tapped task first, then previews its reward with the icon picked from the
        // award value; the marathon list always passes 0 in the fourth argument.
        marathonAdapter?.setTaskClickListener(onTaskClickListener = { currentTask, position ->
            tasksViewModel.saveTask(currentTask, true, position)
            donateViewModel.clickPreviewPrize(
                getCurrentIcon(currentTask.award.getOrZero())?.toBitmap(),
                currentTask.text.orEmpty(),
                1,
                0,
                4,
                1
            )
        })

        marathonAdapter?.setTaskTrackClickListener(onTaskTrackListener = { currentTask, position ->
            tasksViewModel.trackTask(currentTask, true, position)
        })

        seasonAdapter?.setRefreshClickListener(onRefreshClickListener = { currentTask, position ->
            tasksViewModel.saveTask(currentTask, false, position)
            mainViewModel.showDialogConfirmation(
                message = getString(R.string.black_pass_task_change_title),
                snackBarType = 10,
                currencyName = getString(R.string.common_bc),
                titleText = getString(R.string.common_confirmation),
                buttonYesText = getString(R.string.common_yes),
                buttonNoText = getString(R.string.common_no),
                commonConfirmationType = 2
            )
        })

        seasonAdapter?.setTaskClickListener(onTaskClickListener = { currentTask, position ->
            tasksViewModel.saveTask(currentTask, false, position)
            donateViewModel.clickPreviewPrize(
                getCurrentIcon(currentTask.award.getOrZero())?.toBitmap(),
                currentTask.text.orEmpty(),
                1,
                if (position % 2 == 0) 1 else 2,
                4,
                1
            )
        })

        seasonAdapter?.setTaskTrackClickListener(onTaskTrackListener = { currentTask, position ->
            tasksViewModel.trackTask(currentTask, false, position)
        })
    }

    /**
     * A null award becomes 0 through getOrZero and gets the experience icon; any other value, such
     * as 3 or -1, gets the money icon.
     */
    private fun getCurrentIcon(taskAward: Int): Drawable? {
        return when (taskAward) {
            0 -> iconBPExp
            else -> iconBPMoney
        }
    }

    private fun initTaskInfoDialog() {
        requireContext().let { context ->
            taskInfoDialog = BlackPassTaskInfoDialog(context)
            initTaskInfoClickListener(context)
        }
    }

    private fun initTaskInfoClickListener(context: Context) {
        // Unlike the adapter refresh path, this confirmation passes the task id directly, so it
        // does not depend on a previously saved task.
        taskInfoDialog?.setTaskInfoDialogClickListener { task: CommonTaskModel ->
            mainViewModel.showDialogConfirmation(
                idOfTask = task.id,
                message = context.getString(R.string.black_pass_task_change_title),
                snackBarType = 10,
                currencyName = context.getString(R.string.common_bc),
                titleText = context.getString(R.string.common_confirmation),
                buttonYesText = context.getString(R.string.common_yes),
                buttonNoText = context.getString(R.string.common_no),
                commonConfirmationType = 2
            )
        }
    }

    private fun setObservers() {
        lifecycleScope.launch {
            // flowWithLifecycle stops collecting below STARTED and restarts on return, so the
            // timer and lists are not touched while the fragment is stopped.
            tasksViewModel.refreshTasksTimer.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect {
                showTimer(it)
            }
        }

        lifecycleScope.launch {
            mainViewModel.premiumStatus.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect {
                // A null status is ignored, leaving the adapter with whatever status it last
                // received.
                if (it != null) {
                    // statuses 1 and 2 both mean the premium pass is active
                    val premiumStatus = it == 1 || it == 2
                    seasonAdapter?.updatePremiumStatus(premiumStatus)
                    this@UIBlackPassTasks.premiumStatus = premiumStatus
                }
            }
        }

        lifecycleScope.launch {
            tasksViewModel.marathonTasks.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect {
                marathonAdapter?.setItems(it)
            }
        }

        lifecycleScope.launch {
            tasksViewModel.seasonTasks.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect {
                seasonAdapter?.setItems(it)
            }
        }

        lifecycleScope.launch {
            // Replaces a single item at the emitted position after a task change, instead of
            // resetting the whole list.
            tasksViewModel.marathonPosWithNewTask.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect {
                marathonAdapter?.updateCurrentTask(it)
            }
        }
        lifecycleScope.launch {
            tasksViewModel.seasonPosWithNewTask.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect {
                seasonAdapter?.updateCurrentTask(it)
            }
        }

        lifecycleScope.launch {
            // Any emission closes the dialog; the emitted value itself is not used.
            tasksViewModel.closeTaskInfoDialog.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect {
                taskInfoDialog?.closeDialog()
            }
        }
    }

    /**
     * The string resource takes hours as its first argument and minutes as its second, so the
     * order here must match the format string.
     */
    private fun showTimer(timerHoursAndMinutes: TimerHoursAndMinutes){
        binding.tasksRightBlockTimer.text = getString(
            R.string.black_pass_tasks_right_block_timer,
            timerHoursAndMinutes.hours,
            timerHoursAndMinutes.minutes,
        )
    }

    private fun setNullableParameters() {
        // Closed before the reference is dropped, so a showing dialog is not left open with
        // nothing able to dismiss it.
        taskInfoDialog?.closeDialog()
        marathonAdapter = null
        seasonAdapter = null
        taskInfoDialog = null

        // Detaching the adapters lets the RecyclerViews release their references to the adapters.
        binding.tasksLeftRv.adapter = null
        binding.tasksRightRv.adapter = null
    }
}
