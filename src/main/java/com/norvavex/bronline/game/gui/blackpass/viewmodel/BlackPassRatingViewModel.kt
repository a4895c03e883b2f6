/*
 * Holds the rating screen's state in a StateFlow. init parses the incoming JSON, pairs nicknames
 * with experience values into numbered rating entries, loads the background bitmap from a zip and
 * publishes all of it in one state update. setMyPosition changes only the position.
 * updateMyPosition sends a refresh request and does not touch state. onCleared recycles the bitmap
 * held in the state.
 */
package com.norvavex.bronline.game.gui.blackpass.viewmodel

import android.app.Application
import com.norvavex.bronline.game.common.BaseViewModel
import com.norvavex.bronline.game.core.enums.ImageTypePathInCDNEnum
import com.norvavex.bronline.game.core.extension.launchOnDefault
import com.norvavex.bronline.game.core.extension.toMutableIntList
import com.norvavex.bronline.game.core.extension.toMutableStringList
import com.norvavex.bronline.game.core.utils.crashlyticsRecordNewException
import com.norvavex.bronline.game.core.utils.getBitmapFromZip
import com.norvavex.bronline.game.core.utils.attachment.rating.CommonRatingModel
import com.norvavex.bronline.game.gui.blackpass.BlackPassRatingUiState
import com.norvavex.bronline.game.gui.blackpass.network.BlackPassActionWithJSON
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import javax.inject.Inject

@Deprecated("старьё удалить")
class BlackPassRatingViewModel @Inject constructor(
    private val actionWithJson: BlackPassActionWithJSON,
    private val application: Application
) : BaseViewModel<BlackPassRatingUiState>() {

    override val _uiState = MutableStateFlow(BlackPassRatingUiState())
    override val uiState: StateFlow<BlackPassRatingUiState> = _uiState.asStateFlow()

    /**
     * Recycles the background bitmap in the current state before clearing, so that bitmap must not
     * be drawn afterwards.
     */
    override fun onCleared() {
        _uiState.value.bgImage?.recycle()
        super.onCleared()
    }

    /**
     * The parsing runs inside launchOnDefault, so the state changes asynchronously after this
     * returns. A missing place key gives 0 through optInt. A missing array gives null, which
     * setPlayersRating turns into an empty list.
     */
    fun init(json: JSONObject) {
        launchOnDefault {
            val myPlace = json.optInt(PLACE_JSON_KEY)
            val nicknames = json.optJSONArray(NICKNAMES_JSON_KEY)?.toMutableStringList()
            val experience = json.optJSONArray(EXPERIENCE_JSON_KEY)?.toMutableIntList()
            val ratingList = setPlayersRating(nicknames, experience)
            val backgroundImg = getBitmapFromZip(application, BLACKPASS_RATING_BACKGROUND_FILE_NAME, ImageTypePathInCDNEnum.BACKGROUND)

            // One update sets position, list and image together, so observers never see a partly
            // filled state.
            _uiState.update { it.copy(myPosition = myPlace, playersRatingList = ratingList, bgImage = backgroundImg) }
        }
    }

    fun setMyPosition(myPosition: Int) {
        _uiState.update { it.copy(myPosition = myPosition) }
    }

    /**
     * Pairs the two lists by index, and the position is the 1-based array order, not a rank by
     * score. For example, nicknames [a, b] with experience [300, 500] become (a, 300, 1) and (b,
     * 500, 2).
     */
    fun setPlayersRating(nicknames: MutableList<String>?, experience: MutableList<Int>?): MutableList<CommonRatingModel> {
        val commonRatingModelList = mutableListOf<CommonRatingModel>()

        // If either list is null or their sizes differ, both lists are recorded in a crash report
        // and an empty list is returned, never a partial one.
        if (nicknames == null || experience == null || nicknames.size != experience.size) {
            "Failed when run setPlayersRating() nicks = $nicknames, experience = $experience".crashlyticsRecordNewException()
            return commonRatingModelList
        }
        for (i in nicknames.indices) {
            commonRatingModelList.add(
                CommonRatingModel(
                    nickname = nicknames[i],
                    score = experience[i],
                    position = i + 1
                )
            )
        }
        return commonRatingModelList
    }

    fun updateMyPosition() {
        actionWithJson.sendRefreshRating()
    }

    private companion object {
        const val PLACE_JSON_KEY = "p"
        const val NICKNAMES_JSON_KEY = "ns"
        const val EXPERIENCE_JSON_KEY = "es"
        const val BLACKPASS_RATING_BACKGROUND_FILE_NAME = "bg_rating.png"
    }
}
