package com.norvavex.bronline.neizzir

import android.content.Context

/**
 * The player's nickname typed on the launcher's home screen. It is kept in the launcher's prefs
 * and handed to the game on start (GameStarter, KolsonTlsBridge.getPlayerNickname).
 */
object LauncherNickname {
    private const val PREFS = "app_prefs"
    private const val KEY = "nickname"
    private val allowed = Regex("^[a-zA-Z0-9_]*$")

    /** The saved nickname, or "" when none is saved or it holds characters the field refuses. */
    @JvmStatic
    fun read(context: Context): String {
        val saved = loadForEditor(context).trim()
        return if (allowed.matches(saved)) saved else ""
    }

    fun save(context: Context, nickname: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, nickname).apply()
    }

    /** The text the nickname field shows: what was saved, as it was typed. */
    fun loadForEditor(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""
}
