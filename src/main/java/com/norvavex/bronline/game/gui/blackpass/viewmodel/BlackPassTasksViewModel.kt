/*
 * Holds the state of the Black Pass task screen: the full task catalogue, a refresh countdown, the
 * marathon and season lists shown to the player, the task the player last opened and the task
 * being tracked. Server requests go through actionWithJson. After each change, the matching list
 * is emitted again together with the changed position, so the UI can redraw a single row. saveTask
 * has to run before exchangeTask, updateCurrentTask or updateTaskAfterGetPrize, because those read
 * the saved task, its list type and its position.
 */
package com.norvavex.bronline.game.gui.blackpass.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.norvavex.bronline.R
import com.norvavex.bronline.game.common.ErrorNotification
import com.norvavex.bronline.game.core.extension.getOrZero
import com.norvavex.bronline.game.core.extension.isNull
import com.norvavex.bronline.game.core.extension.launchOnDefault
import com.norvavex.bronline.game.core.resources.StringResource
import com.norvavex.bronline.game.core.utils.crashlyticsException
import com.norvavex.bronline.game.core.utils.crashlyticsRecordNewException
import com.norvavex.bronline.game.gui.blackpass.data.TimerHoursAndMinutes
import com.norvavex.bronline.game.gui.blackpass.network.BlackPassActionWithJSON
import com.norvavex.bronline.game.model.remote.response.blackpass.TasksInfo
import javax.inject.Inject
import kotlin.comparisons.compareBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONArray

@Deprecated("Перенесено в BlackPassMainViewModel")
class BlackPassTasksViewModel @Inject constructor(
    private val actionWithJson: BlackPassActionWithJSON,
    private val localNotification: ErrorNotification,
    private val stringResources: StringResource
): ViewModel(), ViewModelProvider.Factory {

    // Состояния
    private val mutableTasksFromJSON = MutableStateFlow<List<TasksInfo>>(listOf())
    /**
     * Starts at zero hours and zero minutes, and clearData resets it to the same value.
     */
    private val mutableRefreshTasksTimer = MutableStateFlow(TimerHoursAndMinutes(hours = 0, minutes = 0))
    val refreshTasksTimer: StateFlow<TimerHoursAndMinutes> = mutableRefreshTasksTimer
    /**
     * With replay = 1, a new collector gets the last emitted list right away. The update methods
     * call first() to read that list, change it in place and emit the same instance again.
     * SharedFlow delivers it even though it is equal to the previous value.
     */
    private val mutableMarathonTasks = MutableSharedFlow<MutableList<TasksInfo>>(replay = 1)
    val marathonTasks: SharedFlow<List<TasksInfo>> = mutableMarathonTasks
    private val mutableSeasonTasks = MutableSharedFlow<MutableList<TasksInfo>>(replay = 1)
    val seasonTasks: SharedFlow<List<TasksInfo>> = mutableSeasonTasks

    // Состояние для выбранного или активированного задания
    private val mutableSavedTaskPos = MutableStateFlow(-1)
    /**
     * True means the saved task belongs to the marathon list and false means the season list. This
     * picks which flow the update methods edit.
     */
    private val mutableSavedTaskType = MutableStateFlow(false)
    private val mutableSavedTask = MutableStateFlow<TasksInfo?>(null)


    // Состояние для отслеживаемого задания
    private val mutableTrackTaskPos = MutableStateFlow(-1)
    /**
     * Uses the same true/false meaning as the saved task type, but only for the tracked task.
     */
    private val mutableTrackTaskType = MutableStateFlow(false)
    private val mutableTrackTask = MutableStateFlow<TasksInfo?>(null)

    /**
     * Carries the index of the row the UI should refresh after the marathon list is re-emitted.
     */
    private val mutableMarathonPosWithNewTask = MutableSharedFlow<Int>(replay = 1)
    val marathonPosWithNewTask: SharedFlow<Int> = mutableMarathonPosWithNewTask

    private val mutableSeasonPosWithNewTask = MutableSharedFlow<Int>(replay = 1)
    val seasonPosWithNewTask: SharedFlow<Int> = mutableSeasonPosWithNewTask

    /**
     * Emits true after an exchange request so the open task dialog can close, whether or not a
     * saved task existed.
     */
    private val mutableCloseTaskInfoDialog = MutableSharedFlow<Boolean>(replay = 1)
    val closeTaskInfoDialog: SharedFlow<Boolean> = mutableCloseTaskInfoDialog

    /**
     * Set to true only when tracking starts in trackTask. Nothing in this class sets it back to
     * false.
     */
    private val _isNeedCloseDonate = MutableStateFlow(false)
    val isNeedCloseDonate: StateFlow<Boolean>
        get() = _isNeedCloseDonate



    /**
     * Resets the catalogue, timer, saved task and tracked task. The positions, type flags and
     * replayed list flows keep their last values.
     */
    override fun onCleared() {
        clearData()
        super.onCleared()
    }

    /**
     * updateCurrentTask searches this list by id for the task that replaces the saved one.
     */
    fun initTasksFromJSON(allTasks: List<TasksInfo>) {
        mutableTasksFromJSON.value = allTasks
    }

    /**
     * Turns seconds into whole hours plus the leftover minutes, dropping any remaining seconds.
     * For example, 7265 s gives 7265 / 3600 = 2 hours, and 7265 % 3600 = 65 s, 65 / 60 = 1 minute.
     */
    fun updateTasksTimer(timer: Int) {
        // Таймер приходит в секундах, разбиваем его на часы и минуты
        val hoursAndMinutes = TimerHoursAndMinutes(
            hours = timer / 3600,
            minutes = timer % 3600 / 60
        )

        mutableRefreshTasksTimer.value = hoursAndMinutes
    }

    // Сохраняем данные задания на которое нажал игрок
    fun saveTask(task: TasksInfo, isMarathon: Boolean, taskPos: Int) {
        // All three values are written together, so the later update methods read a position and
        // list type that match the task.
        mutableSavedTaskPos.value = taskPos
        mutableSavedTaskType.value = isMarathon
        mutableSavedTask.value = task
    }

    /**
     * Sends the exchange request for the saved task if there is one, then asks the dialog to
     * close. The list is not changed here; updateCurrentTask does that when the new task id
     * arrives.
     */
    fun exchangeTask() {
        viewModelScope.launch {
            // Отправляем замену сохраненного задания на сервер
            mutableSavedTask.value?.let {
                actionWithJson.exchangeTask(it.id.getOrZero())
            }

            mutableCloseTaskInfoDialog.emit(true)
        }
    }

    /**
     * Puts the catalogue entry whose id equals taskId at the saved position in the marathon or
     * season list. If no task is saved or no entry matches, nothing happens.
     */
    fun updateCurrentTask(taskId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val savedTask = mutableSavedTask.value
                val taskType = mutableSavedTaskType.value
                val savedTaskPos = mutableSavedTaskPos.value

                savedTask?.let {
                    mutableTasksFromJSON.value.find {
                        it.id == taskId
                    }?.let { newTask ->
                        if (taskType) {
                            // first() suspends until a list has been emitted into this flow,
                            // because the replay cache is empty before that.
                            val marathonFirst = mutableMarathonTasks.first()
                            // If the saved position is past the end of the list, for example
                            // position 5 in a list of 3, an error notification is shown and
                            // nothing is emitted.
                            if (marathonFirst.size > savedTaskPos) {
                                marathonFirst[savedTaskPos] = newTask
                                mutableMarathonTasks.emit(marathonFirst)
                                mutableMarathonPosWithNewTask.emit(savedTaskPos)
                            } else {
                                // The message comes from a string resource, so it follows the
                                // app's locale.
                                localNotification.showErrorNotification(stringResources.getString(R.string.black_pass_undefined_error))
                                return@launch
                            }
                        } else {
                            val seasonFirst = mutableSeasonTasks.first()
                            if (seasonFirst.size > savedTaskPos) {
                                seasonFirst[savedTaskPos] = newTask
                                mutableSeasonTasks.emit(seasonFirst)
                                mutableSeasonPosWithNewTask.emit(savedTaskPos)
                            } else {
                                localNotification.showErrorNotification(stringResources.getString(R.string.black_pass_undefined_error))
                                return@launch
                            }
                        }
                    }
                }
            } catch (t: Exception) {
                // Exceptions are reported to crash logging instead of ending the coroutine with an
                // error.
                crashlyticsException(throwable = t)
            }
        }
    }

    fun getPrize(currentLayout: Int, id: Int, isPremium: Int) {
        // Forwards the request straight away on the caller's thread. No local state changes.
        actionWithJson.getPrize(currentLayout, id, isPremium)
    }

    // игрок получил награду
    fun updateTaskAfterGetPrize() {
        // Writes the saved task object back into its saved slot and re-emits the list with the
        // slot index, so that one row redraws after a prize is collected.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val savedTask = mutableSavedTask.value
                val taskType = mutableSavedTaskType.value
                val savedTaskPos = mutableSavedTaskPos.value

                savedTask?.let {
                    if (taskType) {
                        val marathonFirst = mutableMarathonTasks.first()
                        if (marathonFirst.size > savedTaskPos) {
                            marathonFirst[savedTaskPos] = savedTask
                            mutableMarathonTasks.emit(marathonFirst)
                            mutableMarathonPosWithNewTask.emit(savedTaskPos)
                        } else {
                            localNotification.showErrorNotification(stringResources.getString(R.string.black_pass_undefined_error))
                            return@launch
                        }
                    } else {
                        val seasonFirst = mutableSeasonTasks.first()
                        if (seasonFirst.size > savedTaskPos) {
                            seasonFirst[savedTaskPos] = savedTask
                            mutableSeasonTasks.emit(seasonFirst)
                            mutableSeasonPosWithNewTask.emit(savedTaskPos)
                        } else {
                            localNotification.showErrorNotification(stringResources.getString(R.string.black_pass_undefined_error))
                            return@launch
                        }
                    }
                }
            } catch (t: Exception) {
                crashlyticsException(throwable = t)
            }
        }
    }

    @Deprecated("Назначение неясно, приводило к багам при сворачивании/разворачивании и при отмене отслеживанияя")
    fun removeTasks() {
        // Replaces both lists with empty ones. Any later update then fails the size check and
        // shows the error notification.
        viewModelScope.launch(Dispatchers.IO) {
            mutableMarathonTasks.emit(mutableListOf())
            mutableSeasonTasks.emit(mutableListOf())
        }
    }

    fun initTaskStatus(jsonArray: JSONArray?, trackingTaskId: Int?) {
    }

    fun trackTask(task: TasksInfo, isMarathon: Boolean, taskPos: Int) {
        // Runs on the default dispatcher through launchOnDefault, as the imported name indicates.
        launchOnDefault {
            // false = игрок не отслеживает миссию // значит включаем миссию
            // true = игрок отслеживает одну из миссий // если эта миссия которую он отслеживает, то отключаем ее, если другая, то отправляем ошибку

            if (mutableTrackTask.value.isNull()) { // игрок не отслеживал одно из заданий, включаем новую миссию
                // This branch stores the tracked task locally, so a second tap on it untracks it.
                actionWithJson.trackTask(task.id.getOrZero())
                // These writes happen after the request is sent, so checkTracking reports the task
                // as tracked from this point on.
                mutableTrackTaskPos.value = taskPos
                mutableTrackTaskType.value = isMarathon
                mutableTrackTask.value = task

                _isNeedCloseDonate.value = true
                return@launchOnDefault
            } else { // Что делаем когда у игрока активна миссия
                // 1) Проверяем что задание которое игрок хочет активировать и активное или разные?
                if (mutableTrackTask.value?.id == task.id) { // Это одно и тоже задание,
                    // игрок выключает (отслеживание) его
                    actionWithJson.untrackTask(task.id.getOrZero())
                    // Clears the tracked task, so the next tap on any task takes the
                    // start-tracking branch.
                    mutableTrackTask.emit(null)
                } else {
                    // Tapping a different task while one is tracked only reports that task id to
                    // the server. The local tracking state stays the same.
                    actionWithJson.sendErrorToServ(task.id.getOrZero())

                    // Игрок хочет включить другое задание
                    return@launchOnDefault
                }
            }
            // Reached only after untracking. It resets the position, then re-emits the unchanged
            // list with taskPos so the row redraws without its tracking mark.
            mutableTrackTaskPos.emit(-1)
            if (!isMarathon) {
                val seasonsTasks = mutableSeasonTasks.first()
                // A taskPos at or beyond the list size shows the error notification and skips the
                // re-emit.
                if (taskPos >= seasonsTasks.size) {
                    localNotification.showErrorNotification(stringResources.getString(R.string.black_pass_undefined_error))
                    return@launchOnDefault
                }
                mutableSeasonTasks.emit(seasonsTasks)
                mutableSeasonPosWithNewTask.emit(taskPos)
            } else {
                val marathonsTasks = mutableMarathonTasks.first()
                if (taskPos >= marathonsTasks.size) {
                    localNotification.showErrorNotification(stringResources.getString(R.string.black_pass_undefined_error))
                    return@launchOnDefault
                }
                mutableMarathonTasks.emit(marathonsTasks)
                mutableMarathonPosWithNewTask.emit(taskPos)
            }
        }
    }

    /**
     * Returns false when nothing is tracked; otherwise it returns whether the ids are equal.
     */
    fun checkTracking(taskId: Int): Boolean {
        return mutableTrackTask.value?.let {
            taskId == it.id
        } ?: false
    }

    fun clearData() {
        mutableTasksFromJSON.value = listOf()
        mutableRefreshTasksTimer.value = TimerHoursAndMinutes(hours = 0, minutes = 0)
        mutableSavedTask.value = null
        mutableTrackTask.value = null
    }

    fun saveTaskPos(tasks: List<TasksInfo>) {
        for (i in tasks.indices) {
        }
    }

    protected fun sortTasks(unsortedTasks: MutableList<TasksInfo>) {
        unsortedTasks.sortWith(compareBy<TasksInfo>())
    }

    /**
     * Splits the input by index parity, sorts each half, then interleaves the halves again. For
     * example, [a,b,c,d] becomes standard [a,c] and premium [b,d], and merging gives a,b,c,d in
     * that order.
     */
    fun sortSeasonTasks(unsortedTasks: List<TasksInfo>): List<TasksInfo> {
        val sortedTasks: MutableList<TasksInfo> = mutableListOf()

        val standartTasks: MutableList<TasksInfo> = ArrayList()
        val premiumTasks: MutableList<TasksInfo> = ArrayList()

        for (i in unsortedTasks.indices) {
            // Четные индексы - обычные задания, нечетные - премиум

            if (i % 2 == 0) {
                standartTasks.add(unsortedTasks[i])
            } else {
                premiumTasks.add(unsortedTasks[i])
            }
        }

        // 1) Сортируем обычные и премиум задания
        sortTasks(unsortedTasks = standartTasks)
        sortTasks(unsortedTasks = premiumTasks)

        // An odd-length input, such as 5 items giving 3 standard and 2 premium, fails this check.
        val standartAndPremiumTasksAreEqual = standartTasks.size == premiumTasks.size

        // 2) Сливаем задания в один список, чередуя обычное и премиум задания
        if (standartAndPremiumTasksAreEqual) {
            for (i in 0 until standartTasks.size) {
                sortedTasks.add(standartTasks[i])
                sortedTasks.add(premiumTasks[i])
            }
        } else {
            // On a size mismatch, the method records the sizes to crash logging and returns an
            // empty list.
            crashlyticsRecordNewException("standartTasks.size[${standartTasks.size}] != premiumTasks.size[${premiumTasks.size}], list.size=${unsortedTasks.size}")
        }

        // The temporary lists are cleared after their items have been copied into sortedTasks, so
        // the returned list is not affected.
        standartTasks.clear()
        premiumTasks.clear()

        return sortedTasks
    }
}
