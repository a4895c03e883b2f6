package com.norvavex.bronline.neizzir.fragments.handling

/**
 * Builds handling.cfg from the stock file, an optional drift file and user overrides.
 *
 * Drift values win over stock, except for models the user has edited.
 *
 * A drift model missing from stock is appended as a new row.
 */
object HandlingComposer {
    /**
     * isGenerated compares whole comment lines, so files written with any other text stop being
     * recognised.
     */
    const val MARKER = "; NEIZZIR handling editor - generated file, edit it in the launcher"

    /** Outcome of [importOverrides]. */
    class Imported(
        val overrides: HandlingOverrides,
        val values: Int,
        val unknown: Int,
        val skipped: Int,
    )

    class Result(
        val bytes: ByteArray,
        val applied: Int,
        val missing: List<String>,
    )

    fun isGenerated(bytes: ByteArray): Boolean =
        HandlingFile.headComments(bytes, 4).any { it == MARKER }

    fun compose(stock: ByteArray, drift: ByteArray?, overrides: HandlingOverrides, mark: Boolean = true): Result {
        val file = HandlingFile.parse(stock)
        val index = file.vehicles.associateBy { it.name }
        val applied = HashSet<String>()
        val missing = ArrayList<String>()
        // Overrides go first so that applied can shield user-edited models from drift. Names
        // absent from stock only land in missing.
        overrides.names.forEach { name ->
            val vehicle = index[name]
            if (vehicle == null) {
                missing += name
                return@forEach
            }
            overrides.of(name).forEach { (column, value) -> vehicle.set(column, value) }
            applied += name
        }
        // Drift is skipped entirely for every model in applied, even for columns the user left
        // untouched.
        if (drift != null) {
            val overlay = HandlingFile.parse(drift)
            // Only fields whose value actually differs are copied onto the stock row.
            overlay.vehicles.forEach { vehicle ->
                if (vehicle.name in applied) return@forEach
                val base = index[vehicle.name]
                if (base == null) {
                    file.put(vehicle.body())
                    return@forEach
                }
                HandlingColumn.values().forEach { column ->
                    val value = vehicle.value(column)
                    if (!column.same(value, base.value(column))) base.set(column, value)
                }
            }
            // Service entries from the drift file are always put, whatever the overrides are.
            overlay.services.forEach { file.putService(it) }
        }
        // The marker is added after all edits, so it never becomes part of a vehicle row.
        if (mark) file.insertComment(MARKER)
        // applied counts only override names found in stock; drift changes are not counted.
        return Result(file.toBytes(), applied.size, missing)
    }

    /**
     * Differences of [drift] from [stock] as overrides. Empty when there is no
     * drift row or any differing value is invalid.
     */
    fun driftAsOverrides(stock: HandlingFile.Vehicle, drift: HandlingFile.Vehicle?): Map<HandlingColumn, String> {
        if (drift == null) return emptyMap()
        val result = LinkedHashMap<HandlingColumn, String>()
        HandlingColumn.values().forEach { column ->
            val value = column.normalize(drift.value(column))
            if (!column.same(value, stock.value(column))) {
                if (column.validate(value) != null) return emptyMap()
                result[column] = value
            }
        }
        return result
    }

    /**
     * Reads overrides from an imported handling file. Only vehicles known in stock
     * are taken, the first row per name wins, invalid values are skipped.
     * Throws if the file has no vehicle known in stock.
     */
    fun importOverrides(stock: ByteArray, imported: ByteArray): Imported {
        val stockFile = HandlingFile.parse(stock)
        val incoming = HandlingFile.parse(imported)
        val stockIndex = stockFile.vehicles.associateBy { it.name }
        val overrides = HandlingOverrides()
        var values = 0
        var unknown = 0
        var skipped = 0
        val matched = HashSet<String>()
        incoming.vehicles.forEach { vehicle ->
            val base = stockIndex[vehicle.name]
            // Every row without a stock match counts as unknown, repeats included. Repeats of
            // known names are dropped without being counted.
            if (base == null) {
                unknown++
                return@forEach
            }
            if (!matched.add(vehicle.name)) return@forEach
            val edits = LinkedHashMap<HandlingColumn, String>()
            HandlingColumn.values().forEach { column ->
                val value = column.normalize(vehicle.value(column))
                if (!column.same(value, base.value(column))) {
                    // Invalid values are counted in skipped, and that column keeps its stock
                    // value.
                    if (column.validate(value) == null) edits[column] = value else skipped++
                }
            }
            values += edits.size
            // A known vehicle is stored even when edits is empty.
            overrides.put(vehicle.name, edits)
        }
        // Throws IllegalArgumentException when no incoming row matched stock, even if the file has
        // rows.
        require(matched.isNotEmpty()) { "В файле нет строк машин handling.cfg этой игры" }
        return Imported(overrides, values, unknown, skipped)
    }
}
