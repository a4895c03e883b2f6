/*
 * Maps a sky settings key to a drawable and a hex colour string using case-insensitive prefix
 * checks, and falls back to a grey settings icon when nothing matches. Both public getters run the
 * same lookup, so a key's icon and colour always come from one match.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import com.norvavex.bronline.R

/** Icon and accent colour for each sky settings field, picked by the field name. */
public object SkyFieldIcons {

    private class Look(val icon: Int, val color: String)

    private val defaultLook = Look(R.drawable.neizzir19_ic_settings, "#808080")

    /**
     * Branches are tried from top to bottom and the first match wins, so the longer skytop and
     * skybottom prefixes must stay ahead of the plain sky prefix.
     */
    private fun look(key: String): Look = when {
        key.lowercase().startsWith("skytop") -> Look(R.drawable.neizzir_ic_limit_up, "#3B82F6")
        key.lowercase().startsWith("skybottom") -> Look(R.drawable.neizzir_ic_limit_down, "#3B82F6")
        key.lowercase().startsWith("sky") -> Look(R.drawable.neizzir19_ic_sky, "#3B82F6")
        key.lowercase().startsWith("cloud") ||
            key.lowercase().startsWith("fluffy") -> Look(R.drawable.neizzir_ic_cloud, "#0EA5E9")
        key.lowercase().startsWith("sun") -> Look(R.drawable.neizzir19_ic_sun, "#EAB308")
        key.lowercase().startsWith("ambient") ||
            key.lowercase().startsWith("directional") ||
            key.lowercase() == "lightgnd" -> Look(R.drawable.neizzir19_ic_lightbulb, "#F59E0B")
        /**
         * This suffix test runs after the prefix branches above, so a key like sunshad gets the
         * sun look rather than this one.
         */
        key.lowercase().endsWith("shad") -> Look(R.drawable.neizzir_ic_opacity, "#8B5CF6")
        key.lowercase().startsWith("sprite") -> Look(R.drawable.neizzir_ic_particle, "#EC4899")
        key.lowercase().startsWith("fog") -> Look(R.drawable.neizzir_ic_fog, "#06B6D4")
        key.lowercase().startsWith("farclip") -> Look(R.drawable.neizzir19_ic_target, "#06B6D4")
        key.lowercase().startsWith("postfx") -> Look(R.drawable.neizzir19_ic_palette, "#A855F7")
        key.lowercase().startsWith("water") -> Look(R.drawable.neizzir_ic_drop, "#3B82F6")
        else -> defaultLook
    }

    public fun icon(key: String): Int = look(key).icon
    public fun color(key: String): String = look(key).color
}
