/*
 * Loads the game's catalog data (donate items, car colours, pass items, SMI lists, tuning items,
 * screens and vinyls, inventory items, social interactions and family lists) from an Api as soon
 * as the view model is created, and exposes each set to the UI through LiveData or StateFlow. The
 * init block starts eleven loaders at once on the IO dispatcher. Each loader only fetches while
 * its holder is still in its empty starting state. On a failed call it logs to Crashlytics, waits
 * and calls itself again, first against the main Api and later against the backup one. All loaders
 * share one error counter that decides when retrying switches servers and when it stops.
 */
package com.norvavex.bronline.game.core.viewModel

import androidx.annotation.RawRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.norvavex.bronline.game.core.extension.isNull
import com.norvavex.bronline.game.core.extension.isTrue
import com.norvavex.bronline.game.gui.donate.data.CarColorItem
import com.norvavex.bronline.game.gui.donate.data.DonateItem
import com.norvavex.bronline.game.gui.familySystem.data.FamilySystemList
import com.norvavex.bronline.game.gui.inventory.data.InvItems
import com.norvavex.bronline.game.gui.smiEditor.data.SmiEditorBodyObj
import com.norvavex.bronline.game.gui.smiEditor.data.SmiList
import com.norvavex.bronline.game.gui.socialAction.data.SocialInteraction
import com.norvavex.bronline.game.gui.tuning.data.TuneGuiScreenObj
import com.norvavex.bronline.game.gui.tuning.data.TuneObj
import com.norvavex.bronline.game.gui.tuning.data.TuneVinylsObj
import com.norvavex.bronline.launcher.di.BackupUrlAPI
import com.norvavex.bronline.launcher.network.Api
import com.norvavex.bronline.launcher.network.BlackPassItems
import com.google.firebase.crashlytics.FirebaseCrashlytics

import javax.inject.Inject

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody

import retrofit2.Response

/**
 * mainResponse serves every first attempt and early retries; backupResponse is used only once the
 * shared error count has reached MAX_COUNT_OF_ERRORS.
 */
class JNIActivityViewModel @Inject constructor(
    private val mainResponse: Api,
    @BackupUrlAPI private val backupResponse: Api
): ViewModel(), ViewModelProvider.Factory {

    /**
     * Each list holder starts as an empty list, and that emptiness is what its loader checks to
     * decide whether a fetch is still needed. A filled list therefore blocks any later reload.
     */
    private val mutableDonateItemsFromJson: MutableLiveData<List<DonateItem>> = MutableLiveData(listOf())
    val donateItemsFromJson: LiveData<List<DonateItem>> = mutableDonateItemsFromJson

    private val mutableCarColorItems: MutableLiveData<List<CarColorItem>> = MutableLiveData(listOf())
    val carColorItems: LiveData<List<CarColorItem>> = mutableCarColorItems

    /**
     * Starts with no value; null is the "not loaded yet" state checked by
     * initBlackPassItemsFromJson.
     */
    private val mutableBlackPassItemsFromJson: MutableLiveData<BlackPassItems> = MutableLiveData()
    val blackPassItemsFromJson: LiveData<BlackPassItems> = mutableBlackPassItemsFromJson

    /**
     * Starts with six empty lists so observers never see null, but only lowClass is checked to
     * decide whether loading is still needed.
     */
    private val mutableSmiListFromJson: MutableLiveData<SmiList> = MutableLiveData(
        SmiList(
            ArrayList(), ArrayList(), ArrayList(), ArrayList(), ArrayList(), ArrayList()
        )
    )
    val smiListFromJson: LiveData<SmiList> = mutableSmiListFromJson

    private val mutableSmiEditorBodyFromJson: MutableLiveData<List<SmiEditorBodyObj>> = MutableLiveData(listOf())
    val smiEditorBodyFromJson: LiveData<List<SmiEditorBodyObj>> = mutableSmiEditorBodyFromJson

    private val mutableTuneObjItemsFromJson: MutableLiveData<List<TuneObj>> = MutableLiveData(listOf())
    val tuneObjItemsFromJson: LiveData<List<TuneObj>> = mutableTuneObjItemsFromJson

    private val mutableTuneGuiScreensFromJsonObj: MutableLiveData<List<TuneGuiScreenObj>> = MutableLiveData(listOf())
    val tuneGuiScreensFromJsonObj: LiveData<List<TuneGuiScreenObj>> = mutableTuneGuiScreensFromJsonObj

    private val mutableTuneVinylsObjFromJson: MutableLiveData<List<TuneVinylsObj>> = MutableLiveData(listOf())
    val tuneVinylsObjFromJson: LiveData<List<TuneVinylsObj>> = mutableTuneVinylsObjFromJson

    /**
     * Inventory, social and family data use StateFlow, so their loaders assign value directly from
     * the IO thread, while the LiveData holders above must use postValue.
     */
    private val mutableInvItemsFromJson: MutableStateFlow<List<InvItems>> = MutableStateFlow(listOf())
    val invItemsFromJson: StateFlow<List<InvItems>> = mutableInvItemsFromJson

    private val mutableSocialInteractionsFromJson: MutableStateFlow<List<SocialInteraction>> = MutableStateFlow(listOf())
    val socialInteractionsFromJson: StateFlow<List<SocialInteraction>> = mutableSocialInteractionsFromJson

    /**
     * Five empty lists as the starting value; only upgradeList is tested by
     * initFamilySystemListFromJson to tell whether data has arrived.
     */
    private val mutableFamilySystemListFromJson: MutableStateFlow<FamilySystemList> = MutableStateFlow(
        FamilySystemList(
        ArrayList(),
        ArrayList(),
        ArrayList(),
        ArrayList(),
        ArrayList()
        )
    )
    val familySystemListFromJson: StateFlow<FamilySystemList> = mutableFamilySystemListFromJson

    /**
     * Holds a raw resource id for the sound to play, with 0 meaning no sound.
     */
    private val _audioFile = MutableLiveData(0)
    val audioFileId: LiveData<Int> = _audioFile

    /**
     * Shared by all eleven loaders and never reset, so failures in one loader use up the retry
     * budget of the others too. For example, after 22 failures spread across several loaders, even
     * a first failure of another loader retries on the backup Api.
     */
    private var countOfErrors = 0

    init {
        // Failures thrown inside the launched coroutine, including any from its async children,
        // end up here and are recorded as non-fatal reports.
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            FirebaseCrashlytics.getInstance().recordException(throwable)
        }

        // This try only covers the launch call itself. Exceptions raised later inside the
        // coroutine are not caught here and go to the handler above.
        try {
            viewModelScope.launch(Dispatchers.IO + coroutineExceptionHandler) {
                // All loaders run concurrently as children of one coroutine, and awaitAll waits
                // until every one has finished, including its retries. Because each loader turns
                // network exceptions into error responses, a child normally completes rather than
                // failing and cancelling its siblings.
                val deferredTasks = listOf(
                    async {
                        initDonateItemsFromJson(mainResponse)
                    },
                    async {
                        initCarColorFromJson(mainResponse)
                    },
                    async {
                        initBlackPassItemsFromJson(mainResponse)
                    },
                    async {
                        initSmiListFromJson(mainResponse)
                    },
                    async {
                        initSmiEditorBodyFromJson(mainResponse)
                    },
                    async {
                        initTuneItemsFromJson(mainResponse)
                    },
                    async {
                        initTuneGuiScreensFromJson(mainResponse)
                    },
                    async {
                        initTuneVinylsFromJson(mainResponse)
                    },
                    async {
                        initInvItemsFromJson(mainResponse)
                    },
                    async {
                        initSocialInteractionsFromJson(mainResponse)
                    },
                    async {
                        initFamilySystemListFromJson(mainResponse)
                    }
                )
                deferredTasks.awaitAll()
            }
        } catch (exception: Exception) {
            FirebaseCrashlytics.getInstance().log("JNIActivityViewModel init exception: $exception")
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
    }

    @Suppress("ReturnCount")
    suspend fun initDonateItemsFromJson(response: Api) {
        // Skips the request when donate items are already present, so repeated calls, such as a
        // retry after another path has filled the data, do nothing.
        if (mutableDonateItemsFromJson.value?.isEmpty().isTrue) {
            val responseDonateItems = try {
                response.getDonateItems()
            } catch (exception: Exception) {
                // Turns a thrown exception into an unsuccessful Response with code 405 and the
                // exception text as body, so network errors and HTTP errors both take the single
                // failure branch below and the text appears in the logged errorBody.
                Response.error(405, exception.toString().toResponseBody("application/json".toMediaType()))
            }
            if (responseDonateItems.isSuccessful) {
                // A successful response with a null body posts nothing and schedules no retry, so
                // the list stays empty until this method is called again.
                responseDonateItems.body()?.let {
                    // postValue is used because this runs on an IO thread. The list is taken from
                    // the response's array field rather than the body itself.
                    mutableDonateItemsFromJson.postValue(it.array)
                }
            } else {
                // Worked example for one failing loader alone: failures 1 to 21 raise the count to
                // 1..21 and retry on the main Api; the 22nd failure switches to the backup Api;
                // failures 22 to 43 retry there; the 44th stops. That is 22 main and 22 backup
                // attempts, with 5 seconds of delay before each retry.
                countOfErrors++
                sendCustomException("ERROR mainResponse.getDonateItems.errorBody(): ${responseDonateItems.errorBody()?.string()} countOfErrors $countOfErrors")
                delay(REFRESH_TIME)
                // Retry with the main API first, then with the backup one, then give up
                when {
                    // Each retry is a nested suspend call, so call depth grows with the error
                    // count but is capped by MAX_COUNT_OF_ERRORS_RESERVE.
                    countOfErrors < MAX_COUNT_OF_ERRORS -> initDonateItemsFromJson(mainResponse)
                    countOfErrors < MAX_COUNT_OF_ERRORS_RESERVE -> initDonateItemsFromJson(backupResponse)
                }
            }
        }
    }

    @Suppress("ReturnCount")
    suspend fun initCarColorFromJson(response: Api) {
        // Fetches only while the colour list is empty. The response body is posted as a whole
        // because it is already the list.
        if (mutableCarColorItems.value?.isEmpty().isTrue) {
            val carColors = try {
                response.getCarColors()
            } catch (exception: Exception) {
                Response.error(405, exception.toString().toResponseBody("application/json".toMediaType()))
            }
            if (carColors.isSuccessful) {
                carColors.body()?.let {
                    mutableCarColorItems.postValue(it)
                }
            } else {
                countOfErrors++
                sendCustomException("ERROR mainResponse.getCarColors.errorBody(): ${carColors.errorBody()?.string()} countOfErrors $countOfErrors")
                delay(REFRESH_TIME)
                when {
                    countOfErrors < MAX_COUNT_OF_ERRORS -> initCarColorFromJson(mainResponse)
                    countOfErrors < MAX_COUNT_OF_ERRORS_RESERVE -> initCarColorFromJson(backupResponse)
                }
            }
        }
    }

    suspend fun initBlackPassItemsFromJson(response: Api) {
        // Fetches only while no pass items have been set. The earlier initialisation to an empty
        // value ensures this is true on the first call.
        if (mutableBlackPassItemsFromJson.value.isNull) {
            val responseBlackPassItems = try {
                response.getBlackPassItems()
            } catch (exception: Exception) {
                Response.error(405, exception.toString().toResponseBody("application/json".toMediaType()))
            }
            if (responseBlackPassItems.isSuccessful) {
                responseBlackPassItems.body()?.let {
                    mutableBlackPassItemsFromJson.postValue(it)
                }
            } else {
                countOfErrors++
                sendCustomException("ERROR mainResponse.getBlackPassItems errorBody ${responseBlackPassItems.errorBody()?.string()} " +
                        "countOfErrors $countOfErrors")
                delay(REFRESH_TIME)
                when {
                    countOfErrors < MAX_COUNT_OF_ERRORS -> initBlackPassItemsFromJson(mainResponse)
                    countOfErrors < MAX_COUNT_OF_ERRORS_RESERVE -> initBlackPassItemsFromJson(backupResponse)
                }
            }
        }
    }

    @Suppress("ReturnCount")
    suspend fun initSmiListFromJson(response: Api) {
        // Loaded state is judged by lowClass alone, so a response whose lowClass is empty leaves
        // the guard open and a later call fetches again.
        if (mutableSmiListFromJson.value?.lowClass?.isEmpty().isTrue) {
            val responseSmiList = try {
                response.getSmiList()
            } catch (exception: Exception) {
                Response.error(405, exception.toString().toResponseBody("application/json".toMediaType()))
            }
            if (responseSmiList.isSuccessful) {
                responseSmiList.body()?.let {
                    mutableSmiListFromJson.postValue(it)
                }
            } else {
                countOfErrors++
                sendCustomException("ERROR mainResponse.getSmiList.errorBody(): ${responseSmiList.errorBody()?.string()} countOfErrors $countOfErrors")
                delay(REFRESH_TIME)
                when {
                    countOfErrors < MAX_COUNT_OF_ERRORS -> initSmiListFromJson(mainResponse)
                    countOfErrors < MAX_COUNT_OF_ERRORS_RESERVE -> initSmiListFromJson(backupResponse)
                }
            }
        }
    }

    @Suppress("ReturnCount")
    suspend fun initSmiEditorBodyFromJson(response: Api) {
        // Fetches only while the SMI editor body list is empty; the body is posted directly.
        if (mutableSmiEditorBodyFromJson.value?.isEmpty().isTrue) {
            val responseSmiEditorBody = try {
                response.getSmiEditorBody()
            } catch (exception: Exception) {
                Response.error(405, exception.toString().toResponseBody("application/json".toMediaType()))
            }
            if (responseSmiEditorBody.isSuccessful) {
                responseSmiEditorBody.body()?.let {
                    mutableSmiEditorBodyFromJson.postValue(it)
                }
            } else {
                countOfErrors++
                sendCustomException("ERROR mainResponse.getSmiEditorBody.errorBody(): ${responseSmiEditorBody.errorBody()?.string()} countOfErrors $countOfErrors")
                delay(REFRESH_TIME)
                when {
                    countOfErrors < MAX_COUNT_OF_ERRORS -> initSmiEditorBodyFromJson(mainResponse)
                    countOfErrors < MAX_COUNT_OF_ERRORS_RESERVE -> initSmiEditorBodyFromJson(backupResponse)
                }
            }
        }
    }

    @Suppress("ReturnCount")
    suspend fun initTuneItemsFromJson(response: Api) {
        // Fetches only while tuning items are empty; the list is read from the body's array field.
        if (mutableTuneObjItemsFromJson.value?.isEmpty().isTrue) {
            val responseTuneItems = try {
                response.getTuneItems()
            } catch (exception: Exception) {
                Response.error(405, exception.toString().toResponseBody("application/json".toMediaType()))
            }
            if (responseTuneItems.isSuccessful) {
                responseTuneItems.body()?.let {
                    mutableTuneObjItemsFromJson.postValue(it.array)
                }
            } else {
                countOfErrors++
                sendCustomException("ERROR mainResponse.getTuneItems.errorBody(): ${responseTuneItems.errorBody()?.string()} countOfErrors $countOfErrors")
                delay(REFRESH_TIME)
                when {
                    countOfErrors < MAX_COUNT_OF_ERRORS -> initTuneItemsFromJson(mainResponse)
                    countOfErrors < MAX_COUNT_OF_ERRORS_RESERVE -> initTuneItemsFromJson(backupResponse)
                }
            }
        }
    }

    @Suppress("ReturnCount")
    suspend fun initTuneGuiScreensFromJson(response: Api) {
        // Fetches only while the tuning screen list is empty; the body is posted directly.
        if (mutableTuneGuiScreensFromJsonObj.value?.isEmpty().isTrue) {
            val responseTuneScreens = try {
                response.getTuneScreens()
            } catch (exception: Exception) {
                Response.error(405, exception.toString().toResponseBody("application/json".toMediaType()))
            }
            if (responseTuneScreens.isSuccessful) {
                responseTuneScreens.body()?.let {
                    mutableTuneGuiScreensFromJsonObj.postValue(it)
                }
            } else {
                countOfErrors++
                sendCustomException("ERROR mainResponse.getTuneScreens.errorBody(): ${responseTuneScreens.errorBody()?.string()} countOfErrors $countOfErrors")
                delay(REFRESH_TIME)
                when {
                    countOfErrors < MAX_COUNT_OF_ERRORS -> initTuneGuiScreensFromJson(mainResponse)
                    countOfErrors < MAX_COUNT_OF_ERRORS_RESERVE -> initTuneGuiScreensFromJson(backupResponse)
                }
            }
        }
    }

    @Suppress("ReturnCount")
    suspend fun initTuneVinylsFromJson(response: Api) {
        // Fetches only while the vinyl list is empty; clearTuneItemStatus resets fields on these
        // items but keeps the list, so it does not trigger a reload.
        if (mutableTuneVinylsObjFromJson.value?.isEmpty().isTrue) {
            val responseTuneVinyls = try {
                response.getTuneVinyls()
            } catch (exception: Exception) {
                Response.error(405, exception.toString().toResponseBody("application/json".toMediaType()))
            }
            if (responseTuneVinyls.isSuccessful) {
                responseTuneVinyls.body()?.let {
                    mutableTuneVinylsObjFromJson.postValue(it)
                }
            } else {
                countOfErrors++
                sendCustomException("ERROR mainResponse.getTuneVinyls.errorBody(): ${responseTuneVinyls.errorBody()?.string()} countOfErrors $countOfErrors")
                delay(REFRESH_TIME)
                when {
                    countOfErrors < MAX_COUNT_OF_ERRORS -> initTuneVinylsFromJson(mainResponse)
                    countOfErrors < MAX_COUNT_OF_ERRORS_RESERVE -> initTuneVinylsFromJson(backupResponse)
                }
            }
        }
    }

    @Suppress("ReturnCount")
    suspend fun initInvItemsFromJson(response: Api) {
        // StateFlow value is never null, so the emptiness check needs no null handling here.
        if (mutableInvItemsFromJson.value.isEmpty()) {
            val responseItems = try {
                response.getItems()
            } catch (exception: Exception) {
                Response.error(405, exception.toString().toResponseBody("application/json".toMediaType()))
            }

            if (responseItems.isSuccessful) {
                responseItems.body()?.let {
                    // Assigning StateFlow value is allowed from any thread, so no posting is
                    // needed; observers get the list from the arrayItems field.
                    mutableInvItemsFromJson.value = it.arrayItems
                }
            } else {
                countOfErrors++
                sendCustomException("ERROR mainResponse.getItems.errorBody(): ${responseItems.errorBody()?.string()} countOfErrors $countOfErrors")
                delay(REFRESH_TIME)
                when {
                    countOfErrors < MAX_COUNT_OF_ERRORS -> initInvItemsFromJson(mainResponse)
                    countOfErrors < MAX_COUNT_OF_ERRORS_RESERVE -> initInvItemsFromJson(backupResponse)
                }
            }
        }
    }

    @Suppress("ReturnCount")
    suspend fun initSocialInteractionsFromJson(response: Api) {
        // Fetches only while no social interactions are loaded; the list comes from
        // arraySocialInteraction.
        if (mutableSocialInteractionsFromJson.value.isEmpty()) {
            val responseSocialInteractionList = try {
                response.getSocialList()
            } catch (exception: Exception) {
                Response.error(405, exception.toString().toResponseBody("application/json".toMediaType()))
            }

            if (responseSocialInteractionList.isSuccessful) {
                responseSocialInteractionList.body()?.let {
                    mutableSocialInteractionsFromJson.value = it.arraySocialInteraction
                }
            } else {
                countOfErrors++
                sendCustomException("ERROR mainResponse.getSocialList.errorBody(): ${responseSocialInteractionList.errorBody()?.string()} countOfErrors $countOfErrors")
                delay(REFRESH_TIME)
                when {
                    countOfErrors < MAX_COUNT_OF_ERRORS -> initSocialInteractionsFromJson(mainResponse)
                    countOfErrors < MAX_COUNT_OF_ERRORS_RESERVE -> initSocialInteractionsFromJson(backupResponse)
                }
            }
        }
    }

    @Suppress("ReturnCount")
    suspend fun initFamilySystemListFromJson(response: Api) {
        // Loaded state is judged only by upgradeList, so a response with an empty upgradeList
        // leaves the guard open for a later fetch.
        if (mutableFamilySystemListFromJson.value.upgradeList.isEmpty()) {
            val responseFamilySystem = try {
                response.getFamilySystemList()
            } catch (exception: Exception) {
                Response.error(405, exception.toString().toResponseBody("application/json".toMediaType()))
            }

            if (responseFamilySystem.isSuccessful) {
                responseFamilySystem.body()?.let {
                    // The whole FamilySystemList body replaces the placeholder, including its
                    // other lists.
                    mutableFamilySystemListFromJson.value = it
                }
            } else {
                countOfErrors++
                sendCustomException("ERROR mainResponse.getFamilySystemList.errorBody(): ${responseFamilySystem.errorBody()?.string()} countOfErrors $countOfErrors")
                delay(REFRESH_TIME)
                when {
                    countOfErrors < MAX_COUNT_OF_ERRORS -> initFamilySystemListFromJson(mainResponse)
                    countOfErrors < MAX_COUNT_OF_ERRORS_RESERVE -> initFamilySystemListFromJson(backupResponse)
                }
            }
        }
    }

    /**
     * Writes the text into the Crashlytics log and then records a plain Throwable, so the message
     * is attached to a non-fatal report. The stack trace points here, not to the failing request.
     */
    fun sendCustomException(text: String) {
        FirebaseCrashlytics.getInstance().log(text)
        FirebaseCrashlytics.getInstance().recordException(Throwable())
    }

    /**
     * Resets the per-session selection state of tuning items (cost, location, checked) and vinyls
     * (selected, startVinyl) by changing the existing objects in place. It uses setValue, so it
     * must be called on the main thread.
     */
    fun clearTuneItemStatus() {
        val tuneItems = mutableTuneObjItemsFromJson.value
        val tuneVinyls = mutableTuneVinylsObjFromJson.value

        if (tuneItems != null) {
            tuneItems.forEach {
                it.cost = 0
                it.thisLocation = 0
                it.checked = false
            }
            // The same list instance is assigned back so that LiveData notifies observers of the
            // in-place changes; LiveData dispatches on every setValue without comparing values.
            mutableTuneObjItemsFromJson.value = tuneItems
        }

        if (tuneVinyls != null) {
            tuneVinyls.forEach {
                it.selected = false
                it.startVinyl = false
            }
            // Same reassignment for vinyls, so vinyl observers redraw with the cleared flags.
            mutableTuneVinylsObjFromJson.value = tuneVinyls
        }
    }

    /**
     * Publishes the given raw resource id for observers to play. Calling it with the current id
     * still dispatches to observers, because setValue does not compare values.
     */
    fun turnOnTheSound(@RawRes res: Int){
        _audioFile.value = res
    }

    /**
     * Sets the id back to 0, the value observers treat as no sound, matching the starting value of
     * the holder.
     */
    fun turnOffTheSound(){
        _audioFile.value = 0
    }

    companion object {
        /**
         * Error count below which retries use the main Api; at 22 failures retrying moves to the
         * backup Api.
         */
        const val MAX_COUNT_OF_ERRORS = 22
        /**
         * Error count at which all retrying stops; counts 22 to 43 retry on the backup Api.
         */
        const val MAX_COUNT_OF_ERRORS_RESERVE = 44
        /**
         * Pause in milliseconds before each retry, 5 seconds, so a loader that keeps failing waits
         * up to about 215 seconds in total across its 43 retries.
         */
        const val REFRESH_TIME = 5000L
    }

}
