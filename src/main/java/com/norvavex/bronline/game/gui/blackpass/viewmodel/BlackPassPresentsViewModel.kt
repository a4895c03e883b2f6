/*
 * Builds the reward screen's data from parsed season items and keeps a reward status that server
 * JSON and level events change. initItemsFromJSON stores the items on an IO coroutine, loads the
 * season icon, and calls initPresentItems, which publishes the standard and premium lists and a
 * name-to-bitmap map. Status lives in a replay-one shared flow: initStartData seeds it, and
 * levelUpIfTrue, checkLevelUp and updateAfterGetPrize read the latest value with first(), change
 * it in place and emit it again. getPrize saves its arguments before sending the request so
 * updateAfterGetPrize can clear the matching flag. clearData, also run from onCleared, recycles
 * every held bitmap and resets the UI state.
 */
package com.norvavex.bronline.game.gui.blackpass.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.norvavex.bronline.game.GameRender
import com.norvavex.bronline.game.common.BaseViewModel
import com.norvavex.bronline.game.core.enums.ImageTypePathInCDNEnum
import com.norvavex.bronline.game.core.extension.getOrZero
import com.norvavex.bronline.game.core.extension.launchOnIO
import com.norvavex.bronline.game.core.extension.launchOnMain
import com.norvavex.bronline.game.core.utils.getBitmapFromZip
import com.norvavex.bronline.game.gui.blackpass.data.SavedObjForGetPrize
import com.norvavex.bronline.game.gui.blackpass.data.StandartAndPremiumPresents
import com.norvavex.bronline.game.gui.blackpass.data.StatusForPresents
import com.norvavex.bronline.game.gui.blackpass.network.BlackPassActionWithJSON
import com.norvavex.bronline.game.gui.blackpass.ui.BlackPassPresentsUiState
import com.norvavex.bronline.game.model.remote.response.blackpass.BlackPassItems
import com.norvavex.bronline.game.model.remote.response.blackpass.BlackPassProperties
import com.norvavex.bronline.game.model.remote.response.blackpass.LevelsInfo
import com.norvavex.bronline.game.model.remote.response.blackpass.actionWithNativeRender
import com.norvavex.bronline.game.model.remote.response.blackpass.getBitmapFromCDNOrResources
import com.norvavex.bronline.game.model.remote.response.blackpass.ifNeedRequestBitmapFromNative
import com.norvavex.bronline.game.model.remote.response.blackpass.isHaveCDNRender
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.NoSuchElementException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Gets the JSON action sender used for prize requests and the Application used as context when
 * loading bitmaps from zip, CDN or resources.
 */
@Deprecated("перенесена логика в BlackPassMainViewModel")
class BlackPassPresentsViewModel @Inject constructor(
    private val actionWithJson: BlackPassActionWithJSON,
    private val application: Application
): BaseViewModel<BlackPassPresentsUiState>(), ViewModelProvider.Factory {

    override val _uiState: MutableStateFlow<BlackPassPresentsUiState> = MutableStateFlow(
        BlackPassPresentsUiState()
    )
    override val uiState: StateFlow<BlackPassPresentsUiState> = _uiState.asStateFlow()

    /**
     * Starts with empty lists so collectors of allItemsFromJSON have a value before
     * initItemsFromJSON runs.
     */
    @Suppress("PropertyName")
    private val mutableAllItemsFromJSON: MutableStateFlow<BlackPassItems> = MutableStateFlow(
        BlackPassItems(bpProperties = ArrayList<BlackPassProperties>(),
            standardLevel = ArrayList<LevelsInfo>(),
            premiumLevel = ArrayList<LevelsInfo>(),
            packets = ArrayList(),
            localePackets = ArrayList()
        )
    )
    val allItemsFromJSON: StateFlow<BlackPassItems> = mutableAllItemsFromJSON

    /**
     * Holds empty lists and a level price of 0 until initPresentItems replaces it.
     */
    private val mutablePresentItems: MutableStateFlow<StandartAndPremiumPresents> = MutableStateFlow(
        StandartAndPremiumPresents(emptyList(), emptyList(), 0)
    )
    val presentItems: StateFlow<StandartAndPremiumPresents> = mutablePresentItems

    @Suppress("PropertyName")
    private val mutableStatusForPresents: MutableSharedFlow<StatusForPresents> = MutableSharedFlow(1)
    val newStatusForPresents: SharedFlow<StatusForPresents> = mutableStatusForPresents

    /**
     * Keyed by level item name; values may be null, since getBitmapFromCDNOrResources results are
     * stored as they come. The view model owns these bitmaps and recycles them in clearData.
     */
    private val _mutableMapPresents: MutableStateFlow<MutableMap<String, Bitmap?>> = MutableStateFlow(
        mutableMapOf()
    )

    val mutableMapPresents: StateFlow<Map<String, Bitmap?>> = _mutableMapPresents

    /**
     * Keeps the last getPrize arguments so updateAfterGetPrize knows which reward flag to clear.
     */
    private val mutableSavedObjForGetPrize: MutableStateFlow<SavedObjForGetPrize> = MutableStateFlow(
        SavedObjForGetPrize()
    )

    override fun onCleared() {
        // Bitmaps are recycled before the base class clears, so the view model lets go of them
        // when it is destroyed.
        clearData()
        super.onCleared()
    }

    /**
     *  @initItemsFromJSON - initialize all data for Presents
     *  @blackPassItems - All Presents items, packets, localePackets
     */
    @Deprecated("перенесено")
    fun initItemsFromJSON(blackPassItems: BlackPassItems) {
        launchOnIO {
            mutableAllItemsFromJSON.value = blackPassItems
            initPresentItems(blackPassItems)
            // Only the first properties entry supplies the icon; when the list is null or empty
            // the current icon stays, and a missing bpSeasonIcon is passed as an empty name.
            blackPassItems.bpProperties?.getOrNull(0)?.let {
                val tempBitmap = getBitmapFromZip(
                    application,
                    it.bpSeasonIcon ?: "",
                    ImageTypePathInCDNEnum.ICON
                )
                _uiState.update { value ->
                    value.copy(seasonIcon = tempBitmap)
                }
            }
        }
    }

    @Deprecated("используется в адаптере, который уже не используется")
    fun setCurrentItemImmediately(
        levelInfo: LevelsInfo,
        currentImageView: ImageView,
        alpha: Int = 255
    ) {
        val render = GameRender.getInstance()
        /**
         *  @loadContentForRecyclerView - block for download content from CDN
         *  @if we don't have Bitmap in Resources we need request
         */
        if (!levelInfo.isHaveCDNRender() && levelInfo.ifNeedRequestBitmapFromNative()) {
            levelInfo.actionWithNativeRender(
                { tempBitmap ->
                    launchOnMain {
                        // The alpha goes on the drawable that setImageBitmap has just created, so
                        // it must come after that call, here and in the synchronous branch.
                        currentImageView.setImageBitmap(tempBitmap)
                        currentImageView.drawable.setAlpha(alpha)
                    }
                },
                render
            )
        } else {
            currentImageView.setImageBitmap(
                levelInfo.getBitmapFromCDNOrResources(application)
            )
            currentImageView.drawable.alpha = alpha
        }
    }

    @Deprecated("перенесено")
    suspend fun initPresentItems(blackPassItems: BlackPassItems) {
        // Null level lists become empty lists, and the price comes from the first properties entry
        // through getOrZero.
        mutablePresentItems.value = StandartAndPremiumPresents(
            blackPassItems.standardLevel.orEmpty(),
            blackPassItems.premiumLevel.orEmpty(),
            blackPassItems.bpProperties?.firstOrNull()?.levelPrice.getOrZero()
        )
        /**
         *  @tempMutableMap - mutable MAP for temp data
         *  @render - render for using native render functions
         *  @standardLevel, premiumLevel - lists with info about Presents items
         */
        val tempMutableMap = mutableMapOf<String, Bitmap?>()
        // One render instance is shared by every native request in both loops below.
        val render = GameRender.getInstance()

        blackPassItems.standardLevel?.forEach {
            /**
             *  @tempImageName - name of presents file
             */
            val tempImageName = it.name ?: return@forEach
            /**
             *  @loadContentForRecyclerView - block for download content from CDN
             *  @if we don't have Bitmap in Resources we need request
             */
            if (!it.isHaveCDNRender() && it.ifNeedRequestBitmapFromNative()) {
                it.actionWithNativeRender(
                    { bitmap ->
                        bitmap?.let {
                            // The callback writes into the same map instance that is emitted at
                            // the end, and only when it gets a non-null bitmap.
                            tempMutableMap[tempImageName] = bitmap
                        }
                    },
                    render
                )
            }
            else {
                tempMutableMap[tempImageName] = it.getBitmapFromCDNOrResources(application)
            }
        }
        blackPassItems.premiumLevel?.forEach {
            val tempImageName = it.name ?: return@forEach
            /**
             *  @loadContentForRecyclerView - block for download content from CDN
             *  @if we don't have Bitmap in Resources we need request
             */
            if (!it.isHaveCDNRender() && it.ifNeedRequestBitmapFromNative()) {
                it.actionWithNativeRender(
                    { bitmap ->
                        bitmap?.let {
                            tempMutableMap[tempImageName] = bitmap
                        }
                    },
                    render
                )
            }
            else {
                tempMutableMap[tempImageName] = it.getBitmapFromCDNOrResources(application)
            }
        }
        // The map is published once, after both loops, instead of once per item.
        _mutableMapPresents.emit(tempMutableMap)
    }

    @Suppress("PropertyName")
    @Deprecated("перенесено")
    fun initStartData(json: JSONObject) {
        viewModelScope.launch {
            // optInt returns 0 for missing keys, so absent fields mean level 0 and no reward.
            // Example: {"lv":5,"is":1,"ps":0} gives level 5, standard reward true and premium
            // false.
            mutableStatusForPresents.emit(StatusForPresents(
                currentLevel = json.optInt("lv"),
                rewardStandart = json.optInt("is") == 1, /*если (1) награда доступна, если (0) - нет награды*/
                rewardPremium = json.optInt("ps") == 1
            ))
        }
    }

    @Suppress("PropertyName")
    @Deprecated("перенесено")
    fun levelUpIfTrue() {
        viewModelScope.launch {
            try {
                // Example: level 5 becomes 6 and both rewards become available. The same instance
                // is changed and emitted again, and a shared flow does not drop values that equal
                // the previous one, so collectors still receive it.
                val tempStatusForPresents = mutableStatusForPresents.first()
                tempStatusForPresents.currentLevel += 1
                tempStatusForPresents.rewardStandart = true
                tempStatusForPresents.rewardPremium = true
                mutableStatusForPresents.emit(tempStatusForPresents)
            } catch (e: NoSuchElementException) {
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.log("mutableStatusForPresents == null")
                crashlytics.recordException(e)
            }
        }
    }

    @Suppress("PropertyName")
    @Deprecated("перенесено")
    fun checkLevelUp(newLevel: Int) {
        viewModelScope.launch {
            try {
                val tempStatusForPresents = mutableStatusForPresents.first()
                // When the level has not changed, nothing is emitted and the flags keep their
                // state; any other value, lower or higher, becomes the new level and opens both
                // rewards.
                if (tempStatusForPresents.currentLevel == newLevel)
                    return@launch
                tempStatusForPresents.currentLevel = newLevel
                tempStatusForPresents.rewardStandart = true
                tempStatusForPresents.rewardPremium = true
                mutableStatusForPresents.emit(tempStatusForPresents)
            } catch (e: NoSuchElementException) {
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.log("mutableStatusForPresents == null")
                crashlytics.recordException(e)
            }
        }
    }

    @Deprecated("перенесено")
    fun getPrize(currentLayout: Int, id: Int, isPremium: Int) {
        // Saved before the request goes out, so the later updateAfterGetPrize reads the arguments
        // of this call.
        mutableSavedObjForGetPrize.value = SavedObjForGetPrize(currentLayout, id, isPremium)
        actionWithJson.getPrize(currentLayout, id, isPremium)
    }

    @Deprecated("перенесено")
    fun updateAfterGetPrize() {
        viewModelScope.launch {
            try {
                val tempSavedObjForGetPrize = mutableSavedObjForGetPrize.value
                val tempStatusForPresents = mutableStatusForPresents.first()
                // isPremium 0 closes the standard reward; any other value, not only 1, closes the
                // premium one.
                if (tempSavedObjForGetPrize.isPremium == 0)
                    tempStatusForPresents.rewardStandart = false
                else
                    tempStatusForPresents.rewardPremium = false
                mutableStatusForPresents.emit(tempStatusForPresents)
            } catch (e: NoSuchElementException) {
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.log("mutableStatusForPresents == null")
                crashlytics.recordException(e)
            }
        }
    }

    @Deprecated("лишний метод")
    fun updatePremiumActivate(premiumStatus: Int) {
        // Only premiumStatus changes; every other UI field is copied as it is.
        _uiState.update { value ->
            value.copy(premiumStatus = premiumStatus)
        }
    }

    fun clearData() {
        // Each non-null bitmap is recycled before the map is replaced with a new empty one, so the
        // map never points at recycled bitmaps.
        _mutableMapPresents.value.forEach {
            it.value?.recycle()
        }
        _mutableMapPresents.value = mutableMapOf()
        // The season icon is recycled before the state is reset, because the default state no
        // longer refers to it.
        _uiState.value.seasonIcon?.recycle()
        _uiState.value = BlackPassPresentsUiState()
    }


}
