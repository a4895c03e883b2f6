package com.norvavex.bronline.neizzir.activities.main.commands

import com.norvavex.bronline.neizzir.activities.main.settings.SettingsDefaults
import com.norvavex.bronline.neizzir.umbrella.UmbrellaConfig

/** The launcher's own chat commands, which the short commands can rename. */
object BuiltinCommands {
    val ALL: List<String> = listOf(SettingsDefaults.MENU_COMMAND, UmbrellaConfig.DEFAULT_COMMAND)

    private val shape = Regex("^/[a-z0-9_]{1,24}$")

    fun isStock(name: String): Boolean = name in ALL

    /** "/Name", "name" and " /name " all give "/name"; null when the result is not a command. */
    fun normalize(requested: String): String? {
        val trimmed = requested.trim().lowercase()
        val name = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        return name.takeIf { shape.matches(it) }
    }
}
