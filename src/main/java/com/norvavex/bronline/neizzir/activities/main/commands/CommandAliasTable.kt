/*
 * Keeps a stock-to-alias map and its reverse alias-to-stock map in step, so each alias belongs to
 * at most one stock command. rename is the only path that adds entries, returning null on success
 * or an error otherwise.
 */
package com.norvavex.bronline.neizzir.activities.main.commands

/** One-to-one mapping of stock command names to custom names. */
class CommandAliasTable(
    values: Map<String, String> = emptyMap(),
) {
    // Input is applied in sorted order so conflicting aliases resolve the same way on every load.
    private val customNames = sortedMapOf<String, String>()
    private val owners = HashMap<String, String>()

    init {
        // Given {b: x, a: x} with both stock names, a claims x first and b's rename returns TAKEN,
        // so b's entry is dropped.
        values.toSortedMap().forEach { (stock, name) -> rename(stock, name) }
    }

    val custom: Map<String, String> get() = customNames

    fun name(stock: String): String = customNames[stock] ?: stock

    fun owner(name: String): String? = owners[name]

    fun rename(stock: String, requested: String): CommandRenameError? {
        if (!BuiltinCommands.isStock(stock)) return CommandRenameError.BAD_NAME
        if (requested.isBlank()) {
            erase(stock)
            return null
        }

        val name = BuiltinCommands.normalize(requested)
            ?: return CommandRenameError.BAD_NAME
        if (name == stock) {
            erase(stock)
            return null
        }
        if (BuiltinCommands.isStock(name)) return CommandRenameError.TAKEN

        val owner = owners[name]
        // A stock command may be given its own current alias again.
        if (owner != null && owner != stock) return CommandRenameError.TAKEN

        // Removing the old alias first frees it in owners before the new one is recorded.
        erase(stock)
        customNames[stock] = name
        owners[name] = stock
        return null
    }

    fun clear() {
        customNames.clear()
        owners.clear()
    }

    private fun erase(stock: String) {
        customNames.remove(stock)?.let(owners::remove)
    }
}
