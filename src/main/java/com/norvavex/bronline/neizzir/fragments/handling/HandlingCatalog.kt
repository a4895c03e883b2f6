package com.norvavex.bronline.neizzir.fragments.handling

object HandlingCatalog {
    /**
     * Turns handling section names into searchable entries. [models] maps a section
     * name to the game models using it, [names] maps a model id to its display name.
     * Used sections come first, sorted by title, followed by unused ones.
     */
    fun entries(
        vehicles: List<String>,
        models: Map<String, List<HandlingModel>>,
        names: Map<Int, String>,
    ): List<HandlingEntry> {
        val matched = ArrayList<HandlingEntry>()
        val orphaned = ArrayList<HandlingEntry>()
        vehicles.forEach { name ->
            val refs = models[name].orEmpty()
            if (refs.isEmpty()) {
                orphaned += HandlingEntry(
                    name, name, "Не используется моделями игры", "", name.lowercase(),
                )
                return@forEach
            }
            // Falls back to the model name when no display name is known; repeated labels are
            // merged.
            val labels = refs.map { names[it.id] ?: it.model }.distinct()
            // For example, three distinct labels give "<first> и ещё 2".
            val headline = if (labels.size == 1) labels[0] else "${labels[0]} и ещё ${labels.size - 1}"
            // One section can be shared by several models.
            val details = if (refs.size == 1) "$name · ${refs[0].model} · ID ${refs[0].id}"
            else "$name · общая для ${refs.size} моделей: " +
                refs.joinToString(", ") { "${names[it.id] ?: it.model} (ID ${it.id})" }
            // The search text joins labels, the section name and "model id" pairs, lowercased.
            matched += HandlingEntry(
                name, headline, details, refs.first().type,
                (labels + name + refs.map { "${it.model} ${it.id}" }).joinToString(" ").lowercase(),
            )
        }
        // Only matched entries are sorted; orphaned ones keep their input order at the end.
        return matched.sortedBy { it.title.lowercase() } + orphaned
    }
}
