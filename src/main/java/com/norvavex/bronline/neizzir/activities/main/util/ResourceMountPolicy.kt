/*
 * Rewrites resource list lines and install-state JSON so that a fixed set of managed texture and
 * model entries matches a Selection of toggles. The textures and models methods turn the Selection
 * into the wanted entries. They pass these to reconcile, which strips existing managed and
 * repeated entries of one command and puts the wanted entries first. Every path comparison goes
 * through key. Separately, sanitize removes module file paths from a state object and its nested
 * rollback states.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import org.json.JSONArray
import org.json.JSONObject

object ResourceMountPolicy {
    const val VERSION = "modules-v1"

    data class Selection(
        val dm: Boolean,
        val custom: Boolean,
        val launcher: Boolean,
        val boot: Boolean,
        val summer: Boolean,
        val carSnow: Boolean,
        val fps: Boolean,
        val models: Boolean
    )

    private val modules = setOf("neizzir/dmneizzir", "neizzir/fpsup", "neizzir/snow", "neizzir/del_car_snow")
    private val overlays = setOf("neizzir/neizzir", "neizzir/sborks_boot", "neizzir/custom_active")

    /**
     * Trims, turns backslashes into slashes, collapses slash runs and lowercases, so "
     * NEIZZIR\\snow " becomes "neizzir/snow".
     */
    fun key(value: String): String =
        value.trim().replace('\\', '/').replace(Regex("/+"), "/").lowercase()

    fun moduleFile(path: String): Boolean {
        val path = key(path)
        /**
         * Rejects any path with a "." or ".." segment or a leading slash, then needs an exact
         * match of a module base plus a listed suffix, such as "neizzir/fpsup.bpc".
         */
        return !path.split('/').any { it == ".." || it == "." } &&
            !path.startsWith('/') &&
            modules.any { base -> path in listOf(base + ".astc.zip", base + ".astc.zip.tmb", base + ".bpc", base + "", base + "") }
    }

    private fun entry(line: String, command: String): String? {
        // Text after '#' or ';' is dropped, then the rest splits once on whitespace. For example,
        // "texdb NEIZZIR/snow # x" with command "TEXDB" yields "neizzir/snow", because the command
        // match ignores case. A line with fewer than two parts, or with another command, yields
        // null.
        val (entryCommand, value) = line.substringBefore('#').substringBefore(';').trim()
            .split(Regex("\\s+"), limit = 2)
            .takeIf { it.size == 2 }
            ?: return null
        return entryCommand.takeIf { it.equals(command, true) }?.let { key(value) }
    }

    // Drops managed and duplicate entries of the command, then puts the selected entries first.
    private fun reconcile(lines: List<String>, command: String, managed: Set<String>, first: List<String>): List<String> {
        val seen = LinkedHashSet<String>()
        val cleaned = lines.filterNot { line ->
            entry(line, command)?.let { value -> value in managed || !seen.add(value) } == true
        }
        // The first entries keep the casing they were written with, and they cannot clash with the
        // cleaned lines because those lines no longer hold any managed value.
        return first.map { "$command $it" } + cleaned
    }

    fun textures(lines: List<String>, selection: Selection): List<String> {
        val managed = modules + overlays
        val first = buildList {
            if (selection.dm) add("NEIZZIR/DMNEIZZIR")
            if (selection.summer) add("NEIZZIR/snow")
            if (selection.carSnow) add("NEIZZIR/del_car_snow")
            if (selection.custom) add("NEIZZIR/custom_active")
            // Boot wins over launcher, so at most one of these two overlays is added.
            if (selection.boot) add("NEIZZIR/sborks_boot") else if (selection.launcher) add("NEIZZIR/NEIZZIR")
            if (selection.fps) add("NEIZZIR/fpsup")
        }
        return reconcile(lines, "TEXDB", managed, first)
    }

    fun models(lines: List<String>, selection: Selection): List<String> {
        val managed = setOf("neizzir/dmneizzir.bpc", "neizzir/neizzir.bpc")
        val first = buildList {
            if (selection.dm) add("NEIZZIR/DMNEIZZIR.bpc")
            if (selection.models) add("NEIZZIR/NEIZZIR.bpc")
        }
        return reconcile(lines, "CDIMAGE", managed, first)
    }

    // Removes module files from the install state, following nested rollback states.
    fun sanitize(state: JSONObject, depth: Int = 0) {
        // Allows rollback nesting down to depth 4; a fifth nested rollback throws.
        if (depth > 4) throw IllegalArgumentException("Вложенный журнал сборки повреждён")
        listOf("files", "deferred", "launch_base").forEach { field ->
            state.optJSONObject(field)?.let { object_ ->
                object_.keys().asSequence().toList().filter(::moduleFile).forEach(object_::remove)
            }
        }
        state.optJSONArray("installed")?.let { array ->
            state.put("installed", JSONArray((0 until array.length()).map { array.getString(it) }.filterNot(::moduleFile)))
        }
        state.optJSONArray("changes")?.let { array ->
            state.put("changes", JSONArray((0 until array.length()).map { array.getJSONObject(it) }.filterNot { moduleFile(it.getString("path")) }))
        }
        state.optJSONObject("rollback")?.let { sanitize(it, depth + 1) }
    }
}
