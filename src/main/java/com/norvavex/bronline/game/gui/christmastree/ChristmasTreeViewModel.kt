/*
 * Runs the Christmas tree screen by keeping one immutable ChristmasTreeUiState in a StateFlow,
 * sending user actions out through actionWithJSON, and folding incoming JSON messages back into
 * that state. Messages from initJson and updateJson go to parseJson. It fetches the award tables
 * from the repository on every call, then branches on the "t" field to fill the player's tree, the
 * server tree, an upgrade result or a player top list. Several actions set isBlockingLoading
 * before they send anything, and only parse branches or the energy info path clear it. So a reply
 * that reaches no branch leaves the loading on. The required experience formula is repeated in
 * every branch and in the award list builder.
 */
package com.norvavex.bronline.game.gui.christmastree

import androidx.annotation.IntRange
import com.norvavex.bronline.game.common.BaseViewModel
import com.norvavex.bronline.game.common.ErrorNotification
import com.norvavex.bronline.game.core.extension.doOnIO
import com.norvavex.bronline.game.core.extension.ifTrue
import com.norvavex.bronline.game.core.extension.isNegativeCommand
import com.norvavex.bronline.game.core.extension.isNotNegativeCommand
import com.norvavex.bronline.game.core.extension.launchOnDefault
import com.norvavex.bronline.game.core.extension.launchOnIO
import com.norvavex.bronline.game.core.extension.orZero
import com.norvavex.bronline.game.core.resources.StringResource
import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.norvavex.bronline.game.gui.christmastree.model.ChristmasTreeTopListItemModel
import com.norvavex.bronline.game.gui.christmastree.model.ChristmasTreeTopListItemUi
import com.norvavex.bronline.game.gui.christmastree.model.ChristmasTreeTopListOfServersItem
import com.norvavex.bronline.game.gui.christmastree.model.ChristmasTreeTopServersItemModel
import com.norvavex.bronline.game.gui.christmastree.model.GiftPrizeModel
import com.norvavex.bronline.game.model.remote.response.christmastree.ChristmasTreeAwardsResponse
import com.norvavex.bronline.game.repository.ChristmasTreeRepository
import com.norvavex.bronline.launcher.App
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import javax.inject.Inject
import kotlin.math.pow
import kotlin.math.round
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Incoming data arrives as JSON and outgoing requests go through actionWithJSON, while
 * christmasTreeRepository supplies the award tables used for the level and top lists.
 */
class ChristmasTreeViewModel @Inject constructor(
    private val actionWithJSON: ChristmasTreeActionWithJSON,
    private val christmasTreeRepository: ChristmasTreeRepository,
    override val stringResource: StringResource,
    override val errorNotification: ErrorNotification,
): BaseViewModel<ChristmasTreeUiState>() {

    /**
     * All writes go through update with copy, so concurrent callers on the Default and IO
     * dispatchers replace the whole state atomically instead of overwriting each other's fields.
     */
    override val _uiState = MutableStateFlow(ChristmasTreeUiState())
    override val uiState = _uiState.asStateFlow()

    /**
     * START_EXP, COEFFICIENT, MATH_CONSTANT and COUNT_UPGRADE feed the required experience
     * formula. COEFFICIENT_DAU halves it for the server upgrade price, HALF_PERCENT splits a
     * level's progress bar between two levels, and the ONE_HUNDRED values turn amounts into
     * percents.
     */
    companion object {
        const val START_EXP = 500
        const val COEFFICIENT = 1.05
        const val MATH_CONSTANT = 10
        const val ONE_HUNDRED_INT = 100
        const val COEFFICIENT_DAU = 0.5f
        const val ONE_HUNDRED_FLOAT = 100f
        const val HALF_PERCENT = 0.5f
        const val COUNT_UPGRADE = 3
    }

    /**
     * Same path as updateJson: parsing runs off the main thread on the Default dispatcher.
     */
    fun initJson(json: JSONObject) {
        launchOnDefault {
            parseJson(json)
        }
    }

    fun updateJson(json: JSONObject) {
        launchOnDefault {
            parseJson(json)
        }
    }

    /**
     * The IntRange annotation is checked only by lint, so values outside 1 to 2 still reach
     * sendOpenScreen at runtime.
     */
    fun sendOpenTypeChristmasTree(@IntRange(from = 1, to = 2) typeChristmasTree: Int) {
        launchOnIO {
            actionWithJSON.sendOpenScreen(typeChristmasTree)
        }
    }

    fun isLevelChristmasTreeOpen(isOpen: Boolean) {
        _uiState.update {
            it.copy(
                isLevelChristmasTreeOpen = isOpen
            )
        }
    }

    /**
     * Besides showing the panel, this clears isBlockingLoading, which undoes the loading set by
     * onBuyUpgradeClick when energy is too low.
     */
    fun isEnergyInfoOpen(isOpen: Boolean) {
        _uiState.update {
            it.copy(
                isEnergyInfoOpen = isOpen,
                isBlockingLoading = false
            )
        }
    }

    /**
     * Loading is raised first and is cleared either by the upgrade reply (type 3 in parseJson) or
     * by isEnergyInfoOpen on the low-energy path.
     */
    fun onBuyUpgradeClick(@IntRange(from = 1, to = 3) positionUpgrade: Int) {
        _uiState.update {
            it.copy(
                isBlockingLoading = true
            )
        }
        launchOnDefault {
            // The comparison is strict, so energy equal to the price counts as too little: with
            // energy 750 and price 750 the energy info opens and no request is sent.
            if (_uiState.value.energy > _uiState.value.priceForUpgrade) {
                doOnIO {
                    actionWithJSON.sendChristmasTreeUpgradeClick(positionUpgrade)
                }
            } else {
                isEnergyInfoOpen(true)
            }
        }
    }

    fun isGiftQuestionOpen(isOpen: Boolean) {
        _uiState.update {
            it.copy(
                isGiftQuestionOpen = isOpen
            )
        }
    }

    fun sendGiftOpen() {
        launchOnIO {
            actionWithJSON.sendGiftOpen()
        }
    }

    /**
     * The reply to this request comes back as message type 4 or 5, which opens the top list and
     * clears the loading set here.
     */
    fun sendTopListOpen(@IntRange(from = 4, to = 5) typeTopList: Int) {
        _uiState.update {
            it.copy(
                isBlockingLoading = true
            )
        }
        launchOnIO {
            actionWithJSON.sendTopListOpen(typeTopList)
        }
    }

    fun closeTopListOpen() {
        _uiState.update {
            it.copy(
                isTopListOpen = false
            )
        }
    }

    fun openInfoScreen() {
        _uiState.update {
            it.copy(
                isInfoVisible = true
            )
        }
    }

    fun closeInfoScreen() {
        _uiState.update {
            it.copy(
                isInfoVisible = false
            )
        }
    }

    /**
     * isNeedClose is raised only after sendCloseScreen has returned on the IO dispatcher.
     */
    fun sendCloseScreen() {
        launchOnIO {
            actionWithJSON.sendCloseScreen()
            _uiState.update {
                it.copy(
                    isNeedClose = true
                )
            }
        }
    }

    fun showErrorMessage(message: String) {
        errorNotification.showErrorNotification(message)
    }

    /**
     * Only sets loading on; a later parse branch or isEnergyInfoOpen is what turns it off again.
     */
    fun turnBlockingLoading() {
        _uiState.update {
            it.copy(
                isBlockingLoading = true
            )
        }
    }

    /**
     * It is suspend because it calls the repository. optInt yields 0 for any missing field here
     * except "bid", so absent data reads as level 0, energy 0, and so on.
     */
    suspend fun parseJson(json: JSONObject) {
        val type = json.optInt("t")
        val level = json.optInt("lv")
        val energy = json.optInt("e")
        val energySpent = json.optInt("ee")
        val place = json.optInt("p")
        // The default of 1 maps to the first entry of the app's server list in getServerName.
        val serverId = json.optInt("bid", 1)
        val serverName = getServerName(serverId)
        val eventId = json.optInt("eid")
        val statusResponse = json.optInt("nl")
        // The award request runs before the status check, so every message triggers it, including
        // ones that end at the negative status return.
        val christmasTreeAwardsResponse = getChristmasTreeAwardsResponse()
        val awardsLevelList = getAwardsLevelList(
            awardsResponse = christmasTreeAwardsResponse,
            christmasTreeLevel = level,
            currentEnergy = energySpent
        )

        // a negative status only ends the blocking loading
        if (statusResponse.isNegativeCommand()) {
            _uiState.update {
                it.copy(
                    isBlockingLoading = false
                )
            }
            return
        }

        when(type) {
            0 -> {
                // When eventId passes the negative check, the energy info opens. Otherwise nothing
                // changes, and any blocking loading stays on.
                eventId.isNegativeCommand().ifTrue {
                    _uiState.update {
                        it.copy(
                            isEnergyInfoOpen = true,
                            isBlockingLoading = false
                        )
                    }
                }
            }
            // briefing: the player's own tree
            1 -> {
                // The three counters feed the three upgrade slots, and each slot's availability
                // comes from its own counter in the update below.
                val countUpgrades = json.optInt("b1")
                val countSpeeds = json.optInt("b2")
                val countEnergy = json.optInt("b3")
                // experience rounded to the nearest ten
                val requiredExperiencePoints = (round(START_EXP * COEFFICIENT.pow(level - 1) / MATH_CONSTANT) * MATH_CONSTANT)
                    .toInt()
                    .times(COUNT_UPGRADE)

                // energyProgressScorePlayer gets the formula result. Level 1 gives 500/10 = 50,
                // then 500, times 3 = 1500. Level 2 gives 52.5, which round takes to the even 52,
                // then 520 and 1560.
                _uiState.update {
                    it.copy(
                        type = type,
                        isChristmasTreePlayer = true,
                        isBriefingOpen = true,
                        christmasTreeLevel = level,
                        energy = energy,
                        energySpent = energySpent,
                        energyProgressScorePlayer = requiredExperiencePoints,
                        place = place,
                        serverId = serverId,
                        serverName = serverName,
                        countUpgradeOne = countUpgrades,
                        countUpgradeTwo = countSpeeds,
                        countUpgradeThree = countEnergy,
                        isUpgradeOneAvailable = countUpgrades.isNotNegativeCommand(),
                        isUpgradeTwoAvailable = countSpeeds.isNotNegativeCommand(),
                        isUpgradeThreeAvailable = countEnergy.isNotNegativeCommand(),
                        listAwardsDto = awardsLevelList,
                        isBlockingLoading = false
                    )
                }
            }
            // server top: the server's shared tree
            2 -> {
                // A missing "b" array leaves both lists null, and the server top in state becomes
                // null.
                val serverList = json.optJSONArray("b")
                val topServerList = serverList?.getTopServerList()
                val playerServerPosition = json.optInt("bp")
                val requiredExperiencePoints = (round(START_EXP * COEFFICIENT.pow(level - 1) / MATH_CONSTANT) * MATH_CONSTANT)
                    .toInt()
                    .times(COUNT_UPGRADE)
                // Half the required experience becomes upgradePriceOne: level 1 needs 1500, so the
                // price is 750.
                val nextLevelExpSpending = (requiredExperiencePoints * COEFFICIENT_DAU)
                    .toInt()

                // mapIndexedTo into an ArrayList keeps the rows mutable, which the fallback below
                // relies on when it rewrites the last row.
                val topListOfServers: ArrayList<ChristmasTreeTopListOfServersItem>? =
                    topServerList?.mapIndexedTo(ArrayList()) { index, item ->
                        val topServerName = getServerName(item.serverId)
                        val place = index + 1
                        // Rows are matched by resolved name, not by id, so any two ids that
                        // resolve to the same name, including the uppercased unknown fallback,
                        // count as the player's server.
                        if (serverName == topServerName) {
                            ChristmasTreeTopListOfServersItem(
                                place = place.toString(),
                                serverName = serverName,
                                level = item.serverLevel,
                                isPlayersServer = true
                            )
                        } else {
                            ChristmasTreeTopListOfServersItem(
                                place = place.toString(),
                                serverName = topServerName,
                                level = item.serverLevel
                            )
                        }
                    }

                // When no row carries the player's server name, the last row is rewritten to show
                // the player's server with the "bp" position and the tree level. An empty list has
                // no last row and stays unchanged.
                topListOfServers?.firstOrNull {
                    it.serverName == serverName
                } ?: run {
                    // The shown place then comes from "bp", so it can differ from the row's
                    // position in the list.
                    topListOfServers?.lastOrNull()?.place = playerServerPosition.toString()
                    topListOfServers?.lastOrNull()?.serverName = serverName
                    topListOfServers?.lastOrNull()?.level = level.toString()
                    topListOfServers?.lastOrNull()?.isPlayersServer = true
                }

                _uiState.update {
                    it.copy(
                        type = type,
                        isChristmasTreePlayer = false,
                        isBriefingOpen = false,
                        christmasTreeLevel = level,
                        energy = energy,
                        energySpent = energySpent,
                        energyProgressScoreServer = requiredExperiencePoints,
                        upgradePriceOne = nextLevelExpSpending,
                        place = place,
                        serverId = serverId,
                        serverName = serverName,
                        topServersList = topListOfServers,
                        placeInTop = playerServerPosition,
                        listAwardsDto = awardsLevelList,
                        isBlockingLoading = false
                    )
                }
            }
            // upgrade result
            3 -> {
                // These two fields default to -1 instead of 0 when missing, unlike the other
                // fields in this method.
                val countEnergy = json.optInt("b", -1)
                val eventIdResponse = json.optInt("eid", -1)
                // The comparison is against the level already in state, which has not been updated
                // yet for this message.
                val levelIsUp = level > _uiState.value.christmasTreeLevel
                val requiredExperiencePoints = (round(START_EXP * COEFFICIENT.pow(level - 1) / MATH_CONSTANT) * MATH_CONSTANT)
                    .toInt()
                    .times(COUNT_UPGRADE)

                if (countEnergy.isNotNegativeCommand() && eventIdResponse.isNotNegativeCommand()) {
                    // level up handling
                    if (levelIsUp) {
                        // On a level up, all three slots get the same "b" counter and are made
                        // available again.
                        _uiState.update {
                            it.copy(
                                type = type,
                                christmasTreeLevel = level,
                                energy = energy,
                                energySpent = energySpent,
                                energyProgressScorePlayer = requiredExperiencePoints,
                                countUpgradeOne = countEnergy,
                                countUpgradeTwo = countEnergy,
                                countUpgradeThree = countEnergy,
                                isUpgradeOneAvailable = true,
                                isUpgradeTwoAvailable = true,
                                isUpgradeThreeAvailable = true,
                                listAwardsDto = awardsLevelList,
                                isBlockingLoading = false
                            )
                        }
                    } else {
                        // eid picks the slot the upgrade applied to, and that slot is marked
                        // unavailable. Any other eid value updates nothing, so loading stays on.
                        when (eventIdResponse) {
                            1 -> _uiState.update {
                                it.copy(
                                    type = type,
                                    christmasTreeLevel = level,
                                    energy = energy,
                                    energySpent = energySpent,
                                    countUpgradeOne = countEnergy,
                                    isUpgradeOneAvailable = false,
                                    listAwardsDto = awardsLevelList,
                                    isBlockingLoading = false
                                )
                            }

                            2 -> _uiState.update {
                                it.copy(
                                    type = type,
                                    christmasTreeLevel = level,
                                    energy = energy,
                                    energySpent = energySpent,
                                    countUpgradeTwo = countEnergy,
                                    isUpgradeTwoAvailable = false,
                                    listAwardsDto = awardsLevelList,
                                    isBlockingLoading = false
                                )
                            }

                            3 -> _uiState.update {
                                it.copy(
                                    type = type,
                                    christmasTreeLevel = level,
                                    energy = energy,
                                    energySpent = energySpent,
                                    countUpgradeThree = countEnergy,
                                    isUpgradeThreeAvailable = false,
                                    listAwardsDto = awardsLevelList,
                                    isBlockingLoading = false
                                )
                            }
                        }
                    }
                }
                else {
                    // A failed check shows the energy info, which also ends the loading set by
                    // onBuyUpgradeClick.
                    _uiState.update {
                        it.copy(
                            isEnergyInfoOpen = true,
                            isBlockingLoading = false
                        )
                    }
                }
            }
            // player top
            4,
            5 -> {
                val mp = json.optInt("mp")
                val ml = json.optInt("ml")
                // optString returns an empty string when "mn" is absent. Rows with a null name
                // also become empty below, so they would match it.
                val mn = json.optString("mn")
                val ms = json.optInt("ms")
                // ms is the player's server id. It is kept raw in numberServer, while serverName
                // gets the resolved name.
                val myServerName = getServerName(ms)
                // Each row's place is its 1-based array position. Every row gets the player's own
                // server name in playerServer, whatever server the row itself names.
                val listPlayerTop = getPlayersTopList(json)?.mapIndexed { index, itemTop ->
                    ChristmasTreeTopListItemUi(
                        playerPlace = index + 1,
                        playerName = itemTop.playerName.orEmpty(),
                        playerLevel = itemTop.playerLevel.orZero,
                        playerRewardOrServer = if (itemTop.serverId != null) {
                            // A row that names a server shows that server's name instead of a
                            // reward.
                            getServerName(itemTop.serverId.toInt())
                        } else {
                            // Rows without a server show the top award at the same index, so row 1
                            // gets awardsTopDto[0], and missing awards give an empty string.
                            christmasTreeAwardsResponse?.awardsTopDto?.getOrNull(index)?.description
                                .orEmpty()
                        },
                        playerServer = myServerName
                    )
                }?.toMutableList()

                // If no row carries the player's name from "mn", the last row is dropped. An empty
                // list stays empty.
                if (listPlayerTop?.find {
                    it.playerName == mn} == null) {
                    listPlayerTop?.removeLastOrNull()
                }

                // Along with the player's own place, level, name and raw server id, this opens the
                // top list and ends the loading set by sendTopListOpen.
                _uiState.update {
                    it.copy(
                        type = type,
                        isBlockingLoading = false,
                        isTopListOpen = true,
                        serverId = serverId,
                        serverName = myServerName,
                        placePLayerInTopList = mp,
                        numberServer = ms,
                        levelPLayerInTopList = ml,
                        namePLayerInTopList = mn,
                        topList = listPlayerTop
                    )
                }
            }
        }
    }

    /**
     * Returns the parsed rows in array order. A row that Gson cannot parse is logged and skipped,
     * while any other failure drops the whole list to null.
     */
    private fun JSONArray.getTopServerList(): List<ChristmasTreeTopServersItemModel>? {
        return try {
            val jsonArray = this
            buildList {
                for (i in 0 until jsonArray.length()) {
                    // getJSONObject sits outside the inner try, so an element that is not an
                    // object throws to the outer catch and the result is null.
                    val jsonObject = jsonArray.getJSONObject(i)
                    try {
                        Gson().fromJson(
                            jsonObject.toString().trim { it <= ' ' },
                            ChristmasTreeTopServersItemModel::class.java
                        )
                    } catch (e: Exception) {
                        // Both a log line and the exception go to Crashlytics, and null makes the
                        // let skip adding this row.
                        FirebaseCrashlytics.getInstance().log(e.toString())
                        FirebaseCrashlytics.getInstance().recordException(e)
                        null
                    }?.let(::add)
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log(e.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
    }

    /**
     * Works like getTopServerList on the "tb" array, but a missing array returns null without
     * throwing.
     */
    private fun getPlayersTopList(json: JSONObject): List<ChristmasTreeTopListItemModel>? {
        return try {
            val jsonArray = json.optJSONArray("tb")
            jsonArray?.let { nonNullArray ->
                buildList {
                    for (i in 0 until nonNullArray.length()) {
                        val jsonObject = nonNullArray.getJSONObject(i)
                        try {
                            Gson().fromJson(
                                jsonObject.toString().trim { it <= ' ' },
                                ChristmasTreeTopListItemModel::class.java
                            )
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().log(e.toString())
                            FirebaseCrashlytics.getInstance().recordException(e)
                            null
                        }?.let(::add)
                    }
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log(e.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
    }

    /**
     * Returns the body only when the call succeeded and the body is non-null. Failed, empty or
     * throwing calls all yield null, which leaves the award lists null or their descriptions
     * empty.
     */
    private suspend fun getChristmasTreeAwardsResponse(): ChristmasTreeAwardsResponse? {
        return try {
            val result = christmasTreeRepository.getNewYearAwards()
            val response = result.body()
            if (response != null && result.isSuccessful) {
                response
            } else {
                null
            }
        } catch (e: Exception) {
            crashlyticsLog("getChristmasTreeAwardsResponse exception: $e")
            null
        }
    }

    /**
     * currentEnergy is the energySpent from the incoming message. The subtraction below reads the
     * energySpent already in state, which parseJson updates only after this list is built.
     */
    private fun getAwardsLevelList(
        awardsResponse: ChristmasTreeAwardsResponse?,
        christmasTreeLevel: Int,
        currentEnergy: Int
    ): List<GiftPrizeModel>? {
        // The exponent uses the list index minus one, not the award's place. Index 0 gives
        // 1.05^-1, so 47.6 rounds to 48, which gives 1440. Index 1 gives 1500.
        return awardsResponse?.awardsLevelDto?.mapIndexed { index, item ->
            val requiredExperiencePoints = (round(START_EXP * COEFFICIENT.pow(index - 1) / MATH_CONSTANT) * MATH_CONSTANT)
                .toInt()
                .times(COUNT_UPGRADE)

            // Only the award whose place equals the tree level has spent energy taken off. With
            // 1500 required and 300 in state, it shows 1200.
            val requiredExperiencePointsCalculated = if (item.place.orZero == christmasTreeLevel) {
                requiredExperiencePoints - _uiState.value.energySpent
            } else {
                requiredExperiencePoints
            }

            // Integer division: 1200 gives 12, and anything from -99 to 99 gives 0.
            val percentOfUpgrade = requiredExperiencePointsCalculated / ONE_HUNDRED_INT

            // With 12 and currentEnergy 300, the result is 300/12 = 25, so primaryColorPercent is
            // 0.25. A zero divisor falls back to the raw energy instead of dividing.
            val energyPercent = if (percentOfUpgrade != 0) {
                (currentEnergy / percentOfUpgrade).toFloat()
            } else {
                currentEnergy.toFloat()
            }

            val primaryColorPercent = energyPercent / ONE_HUNDRED_FLOAT

            val currentChristmasTreeLevel = christmasTreeLevel

            // Levels below the tree are full (1). At the current level, 0 shows 0.5, below 0.5
            // shows p + 0.5, and otherwise 1. The next level shows p - 0.5 only once p passes 0.5,
            // and later levels show 0. With p = 0.3, the current level shows 0.8 and the next
            // shows 0. With p = 0.7, they show 1 and 0.2.
            val itemProgress = run {
                if (item.place.orZero > currentChristmasTreeLevel) {
                    if (item.place.orZero - 1 == currentChristmasTreeLevel) {
                        if (primaryColorPercent > HALF_PERCENT) {
                            (primaryColorPercent - HALF_PERCENT)
                        } else {
                            0.0f
                        }
                    } else {
                        0.0f
                    }
                } else if (item.place.orZero >= currentChristmasTreeLevel) {
                    // This branch is reached only when the place equals the tree level, since
                    // greater places were handled above.
                    if (primaryColorPercent == 0f) {
                        HALF_PERCENT
                    } else {
                        if (primaryColorPercent < HALF_PERCENT) {
                            primaryColorPercent + HALF_PERCENT
                        } else {
                            1.0f
                        }
                    }
                } else {
                    // Every award below the current level shows a full bar.
                    1.0f
                }
            }

            // ifReceived counts the current level as received, and energy carries the adjusted
            // requirement computed above.
            GiftPrizeModel(
                level = item.place.orZero,
                ifReceived = item.place.orZero <= christmasTreeLevel,
                energy = requiredExperiencePointsCalculated,
                progress = itemProgress,
                prizeName = item.description.orEmpty()
            )
        }
    }

    /**
     * Server ids are 1-based: id 1 reads index 0. Id 0, a negative id or an id past the list end
     * reads nothing and yields the uppercased unknown string, as does a null App.instance or
     * server list.
     */
    private fun getServerName(serverId: Int): String {
        return App.instance?.serverList?.getOrNull(
            index = serverId - 1
        )?.firstName
            ?: stringResource.unknown.uppercase()
    }
}
