package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File

// Decides which entries of a legacy package are adopted, by entry kind and target category.
// Textures and models must be part of the footprint; map radar textures are always accepted.
internal class AdoptLegacyFilter(
    private val footprint: Set<String>,
    private val category: String,
    private val slots: List<String>
) : (String, String) -> Boolean {
    override fun invoke(kind: String, name: String): Boolean {
        if (kind == "textures") {
            // The whole name must match "radar" plus one to three digits and ".btx": "radar7.btx"
            // and "radar123.btx" pass, "radar1234.btx" fails.
            val mapRadar = category == "map" && name.matches(Regex("radar[0-9]{1,3}\\.btx"))
            return name in footprint || mapRadar
        }
        // Models have no exception, unlike map radar textures.
        if (kind == "models") return name in footprint
        // Other kinds are judged by category alone, and an unknown category rejects every entry.
        return when (category) {
            // Only files directly under NEIZZIR/ whose base name is one of this category's slots.
            "sounds" -> name.startsWith("NEIZZIR/") &&
                "/" !in name.removePrefix("NEIZZIR/") &&
                File(name).nameWithoutExtension in slots
            "genrl" -> name.startsWith("NEIZZIR/GENRL/Bank_006/") && File(name).nameWithoutExtension in slots
            "anim" -> name == "anim/ped.ani"
            "sky" -> name == "data/timecyc.json"
            "tcp" -> name.startsWith("data/timecyclePresets/")
            "fonts" -> name == "fonts/arial.ttf"
            "blood" -> name == "data/particle.cfg"
            else -> false
        }
    }
}
