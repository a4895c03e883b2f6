/*
 * Feeds a RecyclerView with task rows built from a TasksInfo list. Each row's look depends on
 * whether the adapter is in marathon mode, on the row's position parity and on a stored premium
 * flag. setItems and updatePremiumStatus change that state and trigger full redraws, while
 * updateCurrentTask redraws one row. ViewHolder.bind resets every view of a reused row to
 * defaults, then applies a marathon, locked or open layout. It also wires three buttons to
 * listener lambdas that the caller must assign before any click.
 */
package com.norvavex.bronline.game.gui.blackpass.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.BlackPassTaskItemBinding
import com.norvavex.bronline.game.gui.blackpass.utils.BlackPassUtils
import com.norvavex.bronline.game.model.remote.response.blackpass.TasksInfo

@SuppressLint("NotifyDataSetChanged")
@Deprecated(message = "переписано на compose")
class BlackPassTaskAdapter(
    private val context: Context,
    private val isMarathon: Boolean,
) : RecyclerView.Adapter<BlackPassTaskAdapter.ViewHolder>() {

    /**
     * Loaded once on first use and shared by every button in every row; each click restarts it on
     * the tapped view.
     */
    val anim: Animation by lazy { AnimationUtils.loadAnimation(context, R.anim.button_click) }

    private var taskItems = listOf<TasksInfo>()

    // флаг, указывающий что компоненты адаптера уже расположены верно
    private var ifInitInterface = false

    // счетчик для ускорения инициализации самого первого появления интерфейса
    private var ifInitInterfaceCounter = 0

    /**
     * Read by bind only for odd rows; stays false until updatePremiumStatus is called.
     */
    private var isWithPremium = false

    /**
     * All three must be assigned before any button is tapped, otherwise reading the uninitialized
     * property throws; each receives the bound task and the row's adapter position at click time.
     */
    lateinit var refreshClickListener: (TasksInfo, Int) -> Unit
    lateinit var taskClickListener: (TasksInfo, Int) -> Unit
    lateinit var taskTrackClickListener: (TasksInfo, Int) -> Unit

    /**
     * An empty list is ignored and the previous items stay shown; a non-empty one replaces the
     * list, marks the interface as ready and redraws every row.
     */
    fun setItems(taskItems: List<TasksInfo>) {
        if (taskItems.isNotEmpty()) {
            this.taskItems = taskItems
            ifInitInterface = true
            notifyDataSetChanged()
        }
    }

    /**
     * Stores the flag on every call, but redraws only while the interface is not ready: the first
     * call raises the counter to 1 and does nothing more, and the second raises it to 2, marks the
     * interface ready and redraws all rows. After that, or after setItems with items, calls just
     * store the value and rows use it on their next bind.
     */
    fun updatePremiumStatus(premiumStatus: Boolean) {
        isWithPremium = premiumStatus
        if (ifInitInterface) return
        ifInitInterfaceCounter += 1
        if (ifInitInterfaceCounter == 2) {
            ifInitInterface = true
            notifyDataSetChanged()
        }
    }

    /**
     * Positions at or past the list size are skipped; negative positions are not checked here.
     */
    fun updateCurrentTask(taskPos: Int) {
        if (taskPos < taskItems.size) {
            notifyItemChanged(taskPos)
        }
    }

    /**
     * Shows or hides the open body background together with the progress bar, its value and the
     * experience label.
     */
    fun showTaskWithProgress(binding: BlackPassTaskItemBinding, isVisible: Int) {
        with(binding) {
            taskOpenBodyBg.visibility = isVisible
            taskProgressIndicator.visibility = isVisible
            taskProgressValue.visibility = isVisible
            taskExpValue.visibility = isVisible
        }
    }

    fun showTitleTask(binding: BlackPassTaskItemBinding, isVisible: Int) {
        with(binding) {
            taskTitleBg.visibility = isVisible
            taskTitle.visibility = isVisible
        }
    }

    // установка цветовой палитры заголовка и его фона
    fun updateTitleColor(binding: BlackPassTaskItemBinding, ifActive: Boolean, isTrack: Boolean) {
        // Inactive gives black text on yellow; active gives white text on yellow for a tracked
        // task and on gray otherwise.
        if (ifActive) {
            if (isTrack) {
                with(binding) {
                    taskTitle.setTextColor(Color.WHITE)
                    taskTitleBg.setBackgroundResource(R.drawable.bg_rectangle_yellow_crt6)
                }
            } else {
                with(binding) {
                    taskTitle.setTextColor(Color.WHITE)
                    taskTitleBg.setBackgroundResource(R.drawable.bg_rectangle_gray_crt6)
                }
            }

        } else {
            with(binding) {
                taskTitle.setTextColor(Color.BLACK)
                taskTitleBg.setBackgroundResource(R.drawable.bg_rectangle_yellow_crt6)
            }
        }
    }

    /**
     * The tint is applied only when the button becomes visible, black while tracking and yellow
     * otherwise; the visibility is set in every case.
     */
    private fun showRefreshButton(button: ImageView, isVisible: Int, isTracking: Boolean = false) {
        if (isVisible == View.VISIBLE) {
            if (isTracking) {
                button.setColorFilter(context.resources.getColor(R.color.black, null))
            } else {
                button.setColorFilter(context.resources.getColor(R.color.yellow, null))
            }
        }
        button.visibility = isVisible
    }

    fun showBody(text: TextView, isVisible: Int) {
        text.visibility = isVisible
    }

    inner class ViewHolder(private val binding: BlackPassTaskItemBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * A recycled holder keeps the visibility and colors of the task it showed before, so every
         * view is reset to defaults first and only then is one of three layouts picked.
         */
        fun bind(task: TasksInfo) {

            // Odd positions are premium rows: positions 1 and 3 get the premium reward text and
            // the lock logic below, while positions 0 and 2 get the standard one; marathon mode
            // overrides both.
            val isCheckSingle = bindingAdapterPosition % 2 != 0

            with(binding) {
                taskTitle.text = task.typeName
                taskExpValue.text = context.getString(R.string.black_pass_task_exp_value,
                    when {
                        isMarathon -> BlackPassUtils.EXP_IF_MARATHON
                        isCheckSingle -> BlackPassUtils.EXP_IF_PREMIUM
                        else -> BlackPassUtils.EXP_IF_STANDART
                    }
                )
                taskExtGetButton.text = context.getString(R.string.black_pass_task_button_get,
                    when {
                        isMarathon -> BlackPassUtils.EXP_IF_MARATHON
                        isCheckSingle -> BlackPassUtils.EXP_IF_PREMIUM
                        else -> BlackPassUtils.EXP_IF_STANDART
                    }
                )

                taskProgressIndicator.max = 0
                taskProgressIndicator.progress = 1

                showTaskWithProgress(binding, View.GONE)
                showRefreshButton(taskButtonRefresh, View.GONE)
                // Gives black text on yellow; the white color set just after replaces the text
                // color, so only the yellow background remains from this call.
                updateTitleColor(binding, false, false)

                // параметры по умолчанию
                taskTitle.setTextColor(context.getColor(R.color.white))
                this.taskBodyGetExp.visibility = View.VISIBLE
                this.taskOpenBodyBg.visibility = View.GONE
                this.taskExtGetButton.visibility = View.VISIBLE

                this.taskBodyTrack.visibility = View.GONE
                this.taskTrackBtn.visibility = View.GONE

                this.taskCloseBodyBg.visibility = View.GONE

                // Marathon rows keep the defaults: reward and get button visible, locked cover,
                // track section and track button hidden.
                if (isMarathon) {
                    return@with
                }

                if (isCheckSingle) {

                    // With premium the cover is hidden and the title and body shown; without it
                    // the cover is shown and every other element is set INVISIBLE, so the row
                    // keeps its size.
                    if (isWithPremium) {
                        this.taskCloseBodyBg.visibility = View.INVISIBLE
                        this.taskCloseTitle.visibility = View.INVISIBLE
                        this.taskCloseBody.visibility = View.INVISIBLE

                        showTitleTask(binding, View.VISIBLE)
                        showBody(taskBodyText, View.VISIBLE)
                    } else {
                        this.taskCloseBodyBg.visibility = View.VISIBLE
                        this.taskCloseTitle.visibility = View.VISIBLE
                        this.taskCloseBody.visibility = View.VISIBLE

                        this.taskOpenBodyBg.visibility = View.INVISIBLE
                        this.taskTrackBtn.visibility = View.INVISIBLE

                        showTaskWithProgress(binding, View.INVISIBLE)

                        this.taskBodyGetExp.visibility = View.INVISIBLE
                        this.taskBodyTrack.visibility = View.INVISIBLE
                        this.taskExtGetButton.visibility = View.INVISIBLE

                        showTitleTask(binding, View.INVISIBLE)
                        showBody(taskBodyText, View.INVISIBLE)

                        showRefreshButton(taskButtonRefresh, View.INVISIBLE)
                    }
                    return@with
                }

                // Even positions always show as open tasks.
                this.taskCloseBodyBg.visibility = View.INVISIBLE
                this.taskCloseTitle.visibility = View.INVISIBLE
                this.taskCloseBody.visibility = View.INVISIBLE

                showTitleTask(binding, View.VISIBLE)
                showBody(taskBodyText, View.VISIBLE)
                return@with
            }

            // The position is read when the button is tapped, not captured during bind, so it
            // follows later moves of the row.
            binding.taskButtonRefresh.setOnClickListener {
                it.startAnimation(anim)
                refreshClickListener.invoke(task, bindingAdapterPosition)
            }

            binding.taskExtGetButton.setOnClickListener {
                it.startAnimation(anim)
                taskClickListener.invoke(task, bindingAdapterPosition)
            }

            binding.taskTrackBtn.setOnClickListener {
                it.startAnimation(anim)
                taskTrackClickListener.invoke(task, bindingAdapterPosition)
            }

            // An empty listener makes the row clickable, so taps on it do nothing and are not
            // passed on to the parent.
            binding.root.setOnClickListener { }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated without attaching, since RecyclerView adds the row to the parent itself.
        val binding = BlackPassTaskItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return taskItems.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position comes from RecyclerView and stays below getItemCount, the size of the
        // current list.
        holder.bind(taskItems[position])
    }
}
