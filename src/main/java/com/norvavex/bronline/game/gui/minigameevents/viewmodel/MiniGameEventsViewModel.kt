/*
 * Builds and holds the state of a mini-game event lobby. initJson turns a server JSON packet into
 * a list of game tiles with bitmaps and queue counts. The other methods change selection flags in
 * one MiniGamesUiState held in _uiState and send lobby actions through actionWithJSON. The usual
 * order is initJson, then selectGame, then onStartGameClick; that last call either sends the start
 * at once or, for a game with roles, opens the role list so that selectRole and onStartRoleClick
 * follow. A separate set of LiveData fields lets View-based screens pass fragments, counts and
 * player lists to each other, through setters that only store values or forward calls to
 * actionWithJSON.
 */
package com.norvavex.bronline.game.gui.minigameevents.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.norvavex.bronline.R
import com.norvavex.bronline.game.common.BaseViewModel
import com.norvavex.bronline.game.core.enums.ImageTypePathInCDNEnum
import com.norvavex.bronline.game.core.extension.launchOnDefault
import com.norvavex.bronline.game.core.extension.launchOnIO
import com.norvavex.bronline.game.core.resources.StringResource
import com.norvavex.bronline.game.core.utils.getBitmapMapFromZip
import com.norvavex.bronline.game.gui.minigameevents.MiniGamesUiState
import com.norvavex.bronline.game.gui.minigameevents.data.MiniGameEventsChooseGameItem
import com.norvavex.bronline.game.gui.minigameevents.data.MiniGameEventsPlayerInLobbyAdapter
import com.norvavex.bronline.game.gui.minigameevents.network.MiniGameEventsActionsWithJSON
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import javax.inject.Inject

/**
 * Exposes both a StateFlow of MiniGamesUiState and the LiveData block further down. No method here
 * touches both, so a value set through one is never seen through the other.
 */
@Deprecated("Старый экран")
class MiniGameEventsViewModel @Inject constructor(
    private val actionWithJSON: MiniGameEventsActionsWithJSON,
    override val stringResource: StringResource,
    private val application: Application
) : BaseViewModel<MiniGamesUiState>() {

    /**
     * Resolved once when the model is built, then used as the format string for every tile's
     * waiting-players text. Each use passes it a single Int argument.
     */
    private val waitingPlayersTemplate =
        stringResource.getString(R.string.holiday_events_players_in_queue)

    /**
     * Starts from a default MiniGamesUiState, so games and backgroundsGames hold the defaults
     * until initJson finishes. Every change below replaces the whole state through update and copy
     * rather than mutating it.
     */
    override val _uiState = MutableStateFlow(MiniGamesUiState())
    /**
     * Read-only view of _uiState for collectors. The methods below read uiState.value and
     * _uiState.value interchangeably, since both refer to the same flow.
     */
    override val uiState: StateFlow<MiniGamesUiState> = _uiState.asStateFlow()

    /**
     * Reads the event type from key "te" and the per-game queue counts from array "p", loads the
     * images that event needs, then builds its tile list. It stores type, games and backgrounds in
     * one update. A second call with a new packet rebuilds games and backgrounds but leaves
     * selectedGame, selectedRole and the other flags as they were.
     */
    fun initJson(json: JSONObject) {
        // All the work, including the image loading, happens inside launchOnDefault. The state
        // changes only when this block completes, not when initJson returns.
        launchOnDefault {
            // optInt yields 0 when "te" is absent or not a number. A packet without it is
            // therefore treated as event type 0 and gets the first set of images and games.
            val teIndex = json.optInt("te")
            // Queue counts in the order of the "p" array, matched to a tile by the tile's
            // position. For example, p = [3, 0, 5] gives the first tile 3 waiting and the third
            // tile 5.
            val playersTest = mutableListOf<Int>()
            // File names of the full backgrounds, which end up in the state as backgroundsGames.
            val bmpList = mutableListOf<String>()
            // File names of the tile images. The tiles below look these up by the same names, so a
            // name that does not match gives that tile a null image.
            val preselectedList = mutableListOf<String>()
            // Chooses which files to load for each event type. Any value outside 0..4 falls back
            // to the same files as type 2.
            when (teIndex) {
                // Type 0 uses one border image for the preselected state and one lobby image for
                // the plain state, shared by every game of that event.
                0 -> {
                    bmpList.add("bg_halloween.png")
                    preselectedList.add("bg_mini_game_events_halloween_choose_tile_borders.svg")
                    preselectedList.add("bg_mini_game_events_halloween_lobby_item.svg")
                }

                // Type 1 is the only case that loads two backgrounds.
                1 -> {
                    bmpList.add("bg_mini_game_events_new_year.png")
                    bmpList.add("bg_mini_game_events_new_year_additional.png")
                    preselectedList.add("bg_mini_game_events_ice_selected_item.svg")
                    preselectedList.add("bg_mini_game_events_ice.svg")
                }

                2 -> {
                    bmpList.add("bg_mini_game_events_birthday.png")
                    preselectedList.add("bg_mini_game_events_birthday_tile_selected.svg")
                    preselectedList.add("bg_mini_game_events_birthday_tile.svg")
                }

                3 -> {
                    bmpList.add("bg_mini_game_events_9_may.png")
                    preselectedList.add("bg_mini_game_events_9_may_tile_selected.svg")
                    preselectedList.add("bg_mini_game_events_9_may_tile.svg")
                }

                4 -> {
                    bmpList.add("bg_mini_game_events_xblogger.png")
                    preselectedList.add("bg_mini_game_events_xblogger_tile.svg")
                    preselectedList.add("bg_mini_game_events_xblogger_tile_selected.svg")
                }

                else -> {
                    // This fallback loads the type 2 files, but the games list below has no branch
                    // for unknown types. Such a packet ends with these backgrounds and an empty
                    // games list.
                    bmpList.add("bg_mini_game_events_birthday.png")
                    preselectedList.add("bg_mini_game_events_birthday_tile_selected.svg")
                    preselectedList.add("bg_mini_game_events_birthday_tile.svg")
                }
            }
            // The values are nullable, so a background may reach the UI as a null bitmap. The UI
            // has to tolerate that.
            val bmps: Map<String, Bitmap?> =
                getBitmapMapFromZip(application, bmpList, ImageTypePathInCDNEnum.IMAGE)
            // A separate call for the tile images. bmps goes into the state as a whole, while
            // these are only copied into each tile by name.
            val preselectImages: Map<String, Bitmap?> =
                getBitmapMapFromZip(application, preselectedList, ImageTypePathInCDNEnum.IMAGE)

            // optJSONArray gives null if "p" is missing or not an array. In that case playersTest
            // stays empty and every tile shows the template filled with 0.
            val data = json.optJSONArray("p")
            if (data != null) {
                for (index in 0 until data.length()) {
                    // optInt turns a non-numeric entry into 0 instead of throwing. A bad count
                    // therefore neither drops the remaining counts nor shifts their positions.
                    playersTest.add(data.optInt(index))
                }
            }

            // Builds the tiles for the event type. Each tile gets the event type as gameIndex and
            // its position as index. Its waiting count comes from playersTest at that position, or
            // 0 when the array is shorter. descriptionText is always the header string with each
            // line break turned into a space.
            val games = when (teIndex) {
                0 -> {
                    // Halloween set: four tiles, of which only the second is a role game. Its two
                    // roles are nested in roles and are only shown after onStartGameClick.
                    listOf(
                        MiniGameEventsChooseGameItem(
                            gameIndex = 0,
                            header = stringResource.getString(R.string.halloween_witch_hunt),
                            drawableIcon = R.drawable.ic_mini_game_events_halloween_witch,
                            waitingPlayers = String.format(
                                waitingPlayersTemplate,
                                playersTest.getOrElse(0) { 0 }), // количество игроков
                            descriptionText = stringResource.getString(R.string.halloween_witch_hunt)
                                .replace('\n', ' '),
                            preselectedTileImg = preselectImages["bg_mini_game_events_halloween_choose_tile_borders.svg"],
                            tileImg = preselectImages["bg_mini_game_events_halloween_lobby_item.svg"],
                            index = 0
                        ),
                        MiniGameEventsChooseGameItem(
                            gameIndex = 0,
                            header = stringResource.getString(R.string.halloween_dead_hand),
                            drawableIcon = R.drawable.ic_mini_game_events_halloween_hand_game,
                            waitingPlayers = if (1 in playersTest.indices) {
                                // With p = [4, 9] this tile shows 9; with p = [4] it shows 0.
                                String.format(
                                    waitingPlayersTemplate,
                                    playersTest[1]
                                )
                            } else String.format(waitingPlayersTemplate, 0), // количество игроков
                            descriptionText = stringResource.getString(R.string.halloween_dead_hand)
                                .replace('\n', ' '),
                            preselectedTileImg = preselectImages["bg_mini_game_events_halloween_choose_tile_borders.svg"],
                            tileImg = preselectImages["bg_mini_game_events_halloween_lobby_item.svg"],
                            isRoleGame = true,
                            roles = listOf(
                                MiniGameEventsChooseGameItem(
                                    gameIndex = teIndex,
                                    header = stringResource.getString(R.string.halloween_killer),
                                    drawableIcon = R.drawable.ic_mini_game_events_halloween_pumpkin,
                                    waitingPlayers = if (1 in playersTest.indices) {
                                        // Both roles reuse the count at position 1, the same as
                                        // their parent tile, so the role list shows one shared
                                        // number rather than a count per role.
                                        String.format(
                                            waitingPlayersTemplate,
                                            playersTest[1]
                                        )
                                    } else String.format(waitingPlayersTemplate, 0), // количество игроков
                                    preselectedTileImg = preselectImages["bg_mini_game_events_halloween_choose_tile_borders.svg"],
                                    tileImg = preselectImages["bg_mini_game_events_halloween_lobby_item.svg"]
                                ),
                                MiniGameEventsChooseGameItem(
                                    gameIndex = teIndex,
                                    header = stringResource.getString(R.string.halloween_the_revenant),
                                    drawableIcon = R.drawable.ic_mini_game_events_halloween_survived,
                                    waitingPlayers = if (1 in playersTest.indices) {
                                        String.format(
                                            waitingPlayersTemplate,
                                            playersTest[1]
                                        )
                                    } else String.format(waitingPlayersTemplate, 0), // количество игроков
                                    preselectedTileImg = preselectImages["bg_mini_game_events_halloween_choose_tile_borders.svg"],
                                    tileImg = preselectImages["bg_mini_game_events_halloween_lobby_item.svg"]
                                )
                            ),
                            index = 1
                        ),
                        MiniGameEventsChooseGameItem(
                            gameIndex = 0,
                            header = stringResource.getString(R.string.halloween_prison_escape),
                            drawableIcon = R.drawable.ic_mini_game_events_halloween_prison_escape,
                            waitingPlayers = if (2 in playersTest.indices) {
                                // Positions 2 and 3 feed the third and fourth tiles, so the nested
                                // roles do not shift which count each outer tile reads.
                                String.format(
                                    waitingPlayersTemplate,
                                    playersTest[2]
                                )
                            } else String.format(waitingPlayersTemplate, 0), // количество игроков
                            descriptionText = stringResource.getString(R.string.halloween_prison_escape)
                                .replace('\n', ' '),
                            preselectedTileImg = preselectImages["bg_mini_game_events_halloween_choose_tile_borders.svg"],
                            tileImg = preselectImages["bg_mini_game_events_halloween_lobby_item.svg"],
                            index = 2
                        ),
                        MiniGameEventsChooseGameItem(
                            gameIndex = 0,
                            header = stringResource.getString(R.string.halloween_throne_skulls),
                            drawableIcon = R.drawable.ic_mini_game_events_halloween_throne_skulls,
                            waitingPlayers = if (3 in playersTest.indices) {
                                String.format(
                                    waitingPlayersTemplate,
                                    playersTest[3]
                                )
                            } else String.format(waitingPlayersTemplate, 0), // количество игроков
                            descriptionText = stringResource.getString(R.string.halloween_throne_skulls)
                                .replace('\n', ' '),
                            preselectedTileImg = preselectImages["bg_mini_game_events_halloween_choose_tile_borders.svg"],
                            tileImg = preselectImages["bg_mini_game_events_halloween_lobby_item.svg"],
                            index = 3
                        )
                    )
                }

                // New-year set: five tiles, the only event type that reads a count from position 4
                // of "p".
                1 -> listOf(
                    MiniGameEventsChooseGameItem(
                        gameIndex = 1,
                        header = stringResource.getString(R.string.mini_game_events_ice_fall),
                        drawableIcon = R.drawable.ic_mini_game_events_ny_ice_fall,
                        waitingPlayers = if (0 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[0]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        R.string.mini_game_events_ice_fall_body,
                        descriptionText = stringResource.getString(R.string.mini_game_events_ice_fall)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_ice_selected_item.svg"],
                        tileImg = preselectImages["bg_mini_game_events_ice.svg"],
                        index = 0
                    ),
                    MiniGameEventsChooseGameItem(
                        gameIndex = 1,
                        header = stringResource.getString(R.string.mini_game_events_santa_war),
                        drawableIcon = R.drawable.ic_mini_game_events_ny_santa_war,
                        waitingPlayers = if (1 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[1]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        R.string.mini_game_events_santa_war_body,
                        descriptionText = stringResource.getString(R.string.mini_game_events_santa_war)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_ice_selected_item.svg"],
                        tileImg = preselectImages["bg_mini_game_events_ice.svg"],
                        index = 1
                    ),
                    MiniGameEventsChooseGameItem(
                        gameIndex = 1,
                        header = stringResource.getString(R.string.mini_game_events_snow_race),
                        drawableIcon = R.drawable.ic_mini_game_events_ny_snow_race,
                        waitingPlayers = if (2 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[2]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        R.string.mini_game_events_snow_race_body,
                        descriptionText = stringResource.getString(R.string.mini_game_events_snow_race)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_ice_selected_item.svg"],
                        tileImg = preselectImages["bg_mini_game_events_ice.svg"],
                        index = 2
                    ),
                    MiniGameEventsChooseGameItem(
                        gameIndex = 1,
                        header = stringResource.getString(R.string.mini_game_events_ice_escape),
                        drawableIcon = R.drawable.ic_mini_game_events_ny_ice_escape,
                        waitingPlayers = if (3 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[3]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        R.string.mini_game_events_ice_escape_body,
                        descriptionText = stringResource.getString(R.string.mini_game_events_ice_escape)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_ice_selected_item.svg"],
                        tileImg = preselectImages["bg_mini_game_events_ice.svg"],
                        index = 3
                    ),
                    MiniGameEventsChooseGameItem(
                        gameIndex = 1,
                        header = stringResource.getString(R.string.mini_game_events_snow_scramble),
                        drawableIcon = R.drawable.ic_mini_game_events_ny_snow_scramble,
                        waitingPlayers = if (4 in playersTest.indices) {
                            // With p = [1, 2, 3, 4] there is no position 4, so this last tile
                            // shows 0.
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[4]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        R.string.mini_game_events_snow_scramble_body,
                        descriptionText = stringResource.getString(R.string.mini_game_events_snow_scramble)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_ice_selected_item.svg"],
                        tileImg = preselectImages["bg_mini_game_events_ice.svg"],
                        index = 4
                    )
                )

                // The sets for types 2, 3 and 4 also pass descriptionResource, a string resource
                // id, next to descriptionText built from the header string.
                2 -> listOf(
                    MiniGameEventsChooseGameItem(// Birthday
                        gameIndex = 2,
                        header = stringResource.getString(R.string.mini_game_events_birthday_cyber_defender),
                        descriptionResource = R.string.mini_game_events_birthday_cyber_defender_description,
                        drawableIcon = R.drawable.ic_mini_game_cyber_def,
                        waitingPlayers = if (0 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[0]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        descriptionText = stringResource.getString(R.string.mini_game_events_birthday_cyber_defender)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_birthday_tile_selected.svg"],
                        tileImg = preselectImages["bg_mini_game_events_birthday_tile.svg"],
                        index = 0
                    ),
                    MiniGameEventsChooseGameItem(// Birthday
                        gameIndex = 2,
                        header = stringResource.getString(R.string.mini_game_events_birthday_fun_games),
                        descriptionResource = R.string.mini_game_events_birthday_fun_games_description,
                        drawableIcon = R.drawable.ic_mini_game_attractive_games,
                        waitingPlayers = if (1 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[1]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        descriptionText = stringResource.getString(R.string.mini_game_events_birthday_fun_games)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_birthday_tile_selected.svg"],
                        tileImg = preselectImages["bg_mini_game_events_birthday_tile.svg"],
                        index = 1
                    ),
                    MiniGameEventsChooseGameItem(// Birthday
                        gameIndex = 2,
                        header = stringResource.getString(R.string.mini_game_events_birthday_moto_parkur),
                        descriptionResource = R.string.mini_game_events_birthday_moto_parkur_description,
                        drawableIcon = R.drawable.ic_mini_game_moto_parkour,
                        waitingPlayers = if (2 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[2]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        descriptionText = stringResource.getString(R.string.mini_game_events_birthday_moto_parkur)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_birthday_tile_selected.svg"],
                        tileImg = preselectImages["bg_mini_game_events_birthday_tile.svg"],
                        index = 2
                    )
                )

                // Type 3 set: four tiles, none of them role games, all sharing one selected and
                // one plain tile image.
                3 -> listOf(
                    MiniGameEventsChooseGameItem(// 9 may
                        gameIndex = 3,
                        header = stringResource.getString(R.string.mini_game_events_birthday_arms_race),
                        descriptionResource = R.string.mini_game_events_birthday_arms_race_body,
                        drawableIcon = R.drawable.mini_event_game_weapon_race,
                        waitingPlayers = if (0 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[0]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        descriptionText = stringResource.getString(R.string.mini_game_events_birthday_arms_race)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_9_may_tile_selected.svg"],
                        tileImg = preselectImages["bg_mini_game_events_9_may_tile.svg"],
                        index = 0
                    ),
                    MiniGameEventsChooseGameItem(// 9 may
                        gameIndex = 3,
                        header = stringResource.getString(R.string.mini_game_events_tank_battles),
                        descriptionResource = R.string.mini_game_events_tank_battles_body,
                        drawableIcon = R.drawable.img_mini_game_events_9_may_tank,
                        waitingPlayers = if (1 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[1]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        descriptionText = stringResource.getString(R.string.mini_game_events_tank_battles)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_9_may_tile_selected.svg"],
                        tileImg = preselectImages["bg_mini_game_events_9_may_tile.svg"],
                        index = 1
                    ),
                    MiniGameEventsChooseGameItem(// 9 may
                        gameIndex = 3,
                        header = stringResource.getString(R.string.mini_game_events_military_race),
                        descriptionResource = R.string.mini_game_events_military_race_desc,
                        drawableIcon = R.drawable.ic_mini_game_events_military_race,
                        waitingPlayers = if (2 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[2]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        descriptionText = stringResource.getString(R.string.mini_game_events_military_race)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_9_may_tile_selected.svg"],
                        tileImg = preselectImages["bg_mini_game_events_9_may_tile.svg"],
                        index = 2
                    ),
                    MiniGameEventsChooseGameItem(// 9 may
                        gameIndex = 3,
                        header = stringResource.getString(R.string.mini_game_events_border_capture),
                        descriptionResource = R.string.mini_game_events_border_capture_desc,
                        drawableIcon = R.drawable.ic_mini_game_events_border_capture,
                        waitingPlayers = if (3 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[3]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        descriptionText = stringResource.getString(R.string.mini_game_events_border_capture)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_9_may_tile_selected.svg"],
                        tileImg = preselectImages["bg_mini_game_events_9_may_tile.svg"],
                        index = 3
                    )
                )

                // Type 4 set: three tiles, none of them role games.
                4 -> listOf(
                    MiniGameEventsChooseGameItem(
                        gameIndex = 4,
                        header = stringResource.getString(R.string.mini_game_events_need_for_speed),
                        descriptionResource = R.string.mini_game_events_need_for_speed_desc,
                        drawableIcon = R.drawable.ic_nfs,
                        waitingPlayers = if (0 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[0]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        descriptionText = stringResource.getString(R.string.mini_game_events_need_for_speed)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_xblogger_tile_selected.svg"],
                        tileImg = preselectImages["bg_mini_game_events_xblogger_tile.svg"],
                        index = 0
                    ),
                    MiniGameEventsChooseGameItem(
                        gameIndex = 4,
                        header = stringResource.getString(R.string.mini_game_events_only_up),
                        descriptionResource = R.string.mini_game_events_only_up_desc,
                        drawableIcon = R.drawable.ic_climb,
                        waitingPlayers = if (1 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[1]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        descriptionText = stringResource.getString(R.string.mini_game_events_only_up)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_xblogger_tile_selected.svg"],
                        tileImg = preselectImages["bg_mini_game_events_xblogger_tile.svg"],
                        index = 1
                    ),
                    MiniGameEventsChooseGameItem(
                        gameIndex = 4,
                        header = stringResource.getString(R.string.mini_game_events_concentration),
                        descriptionResource = R.string.mini_game_events_concentration_desc,
                        drawableIcon = R.drawable.ic_concentration,
                        waitingPlayers = if (2 in playersTest.indices) {
                            String.format(
                                waitingPlayersTemplate,
                                playersTest[2]
                            )
                        } else String.format(waitingPlayersTemplate, 0), // количество игроков
                        descriptionText = stringResource.getString(R.string.mini_game_events_concentration)
                            .replace('\n', ' '),
                        preselectedTileImg = preselectImages["bg_mini_game_events_xblogger_tile_selected.svg"],
                        tileImg = preselectImages["bg_mini_game_events_xblogger_tile.svg"],
                        index = 2
                    )
                )

                else -> listOf()
            }
            // One update writes type, games and backgrounds together. A collector therefore never
            // sees games from one event alongside backgrounds from another.
            _uiState.update {
                // type keeps the raw value from "te", even one outside 0..4 whose games list is
                // empty.
                it.copy(
                    type = teIndex,
                    games = games,
                    backgroundsGames = bmps
                )
            }
        }
    }

    fun onPacketIncoming(json: JSONObject) {
        launchOnDefault {

        }
    }

    /**
     * Marks one tile as selected and records it as selectedGame. A tile counts as chosen only if
     * its position equals tileIndex and its header equals game.header; every other tile is
     * cleared. Example: with headers [A, B, C], selectGame(B, 1) gives flags [false, true, false],
     * while selectGame(B, 2) clears all three but still sets selectedGame to B.
     */
    fun selectGame(game: MiniGameEventsChooseGameItem, tileIndex: Int) {
        launchOnIO {

            // Maps the current games to new copies, so earlier selection flags are always
            // overwritten rather than accumulated.
            val games = uiState.value.games.mapIndexed { index, miniGameEventsChooseGameItem ->
                if (index == tileIndex && game.header == miniGameEventsChooseGameItem.header) {
                    // copy keeps every other field of the tile, including its bitmaps and roles.
                    miniGameEventsChooseGameItem.copy(isSelected = true)
                } else miniGameEventsChooseGameItem.copy(isSelected = false)
            }

            // selectedGame is a copy of the argument with isSelected set, not the element taken
            // from games. isSelectedGame becomes true even when no tile matched.
            _uiState.update {
                it.copy(
                    games = games,
                    selectedGame = game.copy(isSelected = true),
                    isSelectedGame = true
                )
            }
        }
    }

    /**
     * Applies the same matching rule as selectGame to the roles of selectedGame. The updated list
     * is written back into selectedGame, so its roles carry the new flags.
     */
    fun selectRole(role: MiniGameEventsChooseGameItem, tileIndex: Int) {
        launchOnIO {

            // If no game is selected, roles is null. selectedGame then stays null and selectedRole
            // becomes null, while isSelectedRole is still set to true.
            val roles = _uiState.value.selectedGame?.roles?.mapIndexed { index, role2 ->
                if (index == tileIndex && role.header == role2.header) {
                    role2.copy(isSelected = true)
                } else role2.copy(isSelected = false)
            }

            // selectedRole is picked by position alone through getOrNull. A tileIndex past the end
            // gives null, and an entry whose header differs is still picked, with isSelected
            // false.
            _uiState.update {
                it.copy(
                    selectedGame = it.selectedGame?.copy(roles = roles),
                    selectedRole = roles?.getOrNull(tileIndex),
                    isSelectedRole = true
                )
            }
        }
    }

    /**
     * Sends the start for the chosen game once a role has been picked. It sends selectedGame's
     * gameIndex, which initJson fills with the event type, so every Halloween tile sends 0; the
     * chosen role is not part of the message. clickStart is set even when nothing was sent because
     * selectedGame was null.
     */
    fun onStartRoleClick() {
        launchOnIO {
            val chosenGameIndex = _uiState.value.selectedGame?.gameIndex

            if (chosenGameIndex != null) {
                actionWithJSON.sendStartGame(chosenGameIndex)
            }

            _uiState.update {
                it.copy(clickStart = true)
            }
        }
    }

    /**
     * Runs for the start button after selectGame and branches on isRoleGame of selectedGame. With
     * no selected game it takes the non-role branch, sends nothing, and still sets clickStart.
     */
    fun onStartGameClick() {
        launchOnIO {
            // A role game does not start here. It only opens the role list, and the start is sent
            // later by onStartRoleClick.
            if (_uiState.value.selectedGame?.isRoleGame == true) {
                _uiState.update {
                    it.copy(isShowRoles = true)
                }
            } else {
                // The start is sent only when selectedGame is set; clickStart becomes true either
                // way.
                _uiState.value.selectedGame?.let { actionWithJSON.sendStartGame(it.gameIndex) }

                _uiState.update {
                    it.copy(clickStart = true)
                }
            }
        }
    }

    /**
     * This method, onInfoClick and their close counterparts only flip one visibility flag and run
     * directly on the caller's thread, unlike the launch-based methods above. They can be called
     * in any order and any number of times.
     */
    fun onInfoRoleClick() {
        _uiState.update {
            it.copy(isShowInfoRole = true)
        }
    }

    fun onInfoRoleClose() {
        _uiState.update {
            it.copy(isShowInfoRole = false)
        }
    }

    fun onInfoClick() {
        _uiState.update {
            it.copy(isShowInfo = true)
        }
    }

    fun onInfoClose() {
        _uiState.update {
            it.copy(isShowInfo = false)
        }
    }

    /**
     * Only shows the exit warning. Leaving the queue happens in confirmExit, while dismissExit
     * hides the warning and changes nothing else.
     */
    fun onExitWithConfirmClick() {
        _uiState.update {
            it.copy(isShowExitWarning = true)
        }
    }

    fun dismissExit() = _uiState.update {
        it.copy(isShowExitWarning = false)
    }

    /**
     * Leaves the queue and returns the screen to its state before any choice: every tile is
     * cleared, and the game, role, role-list, warning and start flags are reset. The tiles and
     * backgrounds from initJson are kept, so the player can choose again without a new packet.
     */
    fun confirmExit() {
        launchOnDefault {
            // The exit is sent before the state reset, within the same launched block.
            actionWithJSON.sendExitQueue()
            val games = uiState.value.games.map { it.copy(isSelected = false) }
            _uiState.update {
                it.copy(
                    games = games,
                    selectedGame = null,
                    selectedRole = null,
                    isSelectedGame = false,
                    isSelectedRole = false,
                    isShowRoles = false,
                    isShowExitWarning = false,
                    clickStart = false
                )
            }
        }
    }

    /**
     * Sends the queue exit and sets clickExit. Unlike confirmExit, it leaves the selected game,
     * role and tile flags as they were.
     */
    fun onButtonExitClick() {
        launchOnIO {
            actionWithJSON.sendExitQueue()
            _uiState.update {
                it.copy(clickExit = true)
            }
        }
    }

    // The View screens (GUIMiniGameEvents and its child screens) share this model through LiveData.
    private val mutableCurrentFragment = MutableLiveData<Class<out Fragment>>()
    /**
     * Each pair in this block is a private MutableLiveData with a read-only LiveData view, and
     * only the setters in this class write to them.
     */
    val currentFragmentLiveData: LiveData<Class<out Fragment>> = mutableCurrentFragment
    private val mutableItemChosenInAdapter = MutableLiveData<Int>()
    val itemChosenInAdapterLiveData: LiveData<Int> = mutableItemChosenInAdapter
    private val mutableShowWaitForTheStartView = MutableLiveData<Boolean>()
    val showWaitForTheStartViewLiveData: LiveData<Boolean> = mutableShowWaitForTheStartView
    private val mutableNumberOfPlayersInQueueChooseGame = MutableLiveData<List<Int>>()
    /**
     * Queue counts are kept as separate lists for the choose-game and choose-role screens, so
     * setting one does not change the other.
     */
    val numberOfPlayersInQueueChooseGameLiveData: LiveData<List<Int>> = mutableNumberOfPlayersInQueueChooseGame
    private val mutableNumberOfPlayersInQueueChooseRole = MutableLiveData<List<Int>>()
    val numberOfPlayersInQueueChooseRoleLiveData: LiveData<List<Int>> = mutableNumberOfPlayersInQueueChooseRole
    private val mutablePlayersWaiting = MutableLiveData<Int>()
    val playersWaitingLiveData: LiveData<Int> = mutablePlayersWaiting
    private val mutableHeader = MutableLiveData<String>()
    val headerLiveData: LiveData<String> = mutableHeader
    private val mutableAddPlayer = MutableLiveData<MiniGameEventsPlayerInLobbyAdapter>()
    val addPlayerLiveData: LiveData<MiniGameEventsPlayerInLobbyAdapter> = mutableAddPlayer
    private val mutableRemovePlayer = MutableLiveData<String>()
    val removePlayerLiveData: LiveData<String> = mutableRemovePlayer
    private val mutablePlayerList = MutableLiveData<List<MiniGameEventsPlayerInLobbyAdapter>>()
    val playerListLiveData: LiveData<List<MiniGameEventsPlayerInLobbyAdapter>> = mutablePlayerList
    /** An error for the lobby to show: title, description and button text. */
    val errorLiveData: LiveData<List<String>> = MutableLiveData()

    /**
     * These setters use setValue, which LiveData requires to be called on the main thread. Each
     * stored value replaces the previous one, and a newly attached observer receives the last
     * value set.
     */
    fun setCurrentFragment(fragment: Class<out Fragment>) = mutableCurrentFragment.setValue(fragment)

    fun setItemChosenInAdapter(position: Int) = mutableItemChosenInAdapter.setValue(position)

    fun showWaitForTheStartView(isShown: Boolean) = mutableShowWaitForTheStartView.setValue(isShown)

    fun setNumberOfPlayersInQueueChooseGame(players: List<Int>) = mutableNumberOfPlayersInQueueChooseGame.setValue(players)

    fun setNumberOfPlayersInQueueChooseRole(players: List<Int>) = mutableNumberOfPlayersInQueueChooseRole.setValue(players)

    fun setPlayersWaiting(players: Int) = mutablePlayersWaiting.setValue(players)

    fun setHeader(header: String) = mutableHeader.setValue(header)

    /**
     * addPlayer and removePlayer each hold only the latest value, so an observer that is inactive
     * across two calls sees only the second.
     */
    fun addPlayer(player: MiniGameEventsPlayerInLobbyAdapter) = mutableAddPlayer.setValue(player)

    fun removePlayer(name: String) = mutableRemovePlayer.setValue(name)

    /** The players that can be invited: names and ids side by side. */
    fun playerListInvite(names: List<String>, ids: List<Int>) =
        mutablePlayerList.setValue(names.zip(ids) { name, id -> MiniGameEventsPlayerInLobbyAdapter(name, id) })

    /**
     * This and the following methods forward straight to actionWithJSON on the caller's thread,
     * with no change to any state.
     */
    fun sendTypeOfGame(game: Int, role: Int) = actionWithJSON.sendTypeOfGame(game, role)

    fun sendExitQueue() = actionWithJSON.sendExitQueue()

    fun sendInviteButtonPressed() = actionWithJSON.sendInviteListRequest()

    fun sendInvitePlayerButtonPressed(playerId: Int) = actionWithJSON.sendInvitePlayer(playerId)

    /**
     * The player to kick is named by nick name, while invites use a numeric id.
     */
    fun sendNameOfPlayerForKickFromLobby(nickName: String) = actionWithJSON.sendKickPlayer(nickName)

    /**
     * Sends the lobby start with no game index, unlike onStartGameClick and onStartRoleClick,
     * which pass selectedGame's gameIndex.
     */
    fun sendStartGame() = actionWithJSON.sendStartLobbyGame()
}
